// Plain stand-in for the host platform's GAML services: there is no description factory here.
package gama.api.gaml;

/**
 * Access to the services of the GAML compiler.
 */
public final class GAML {

	private GAML() {}

	/** @return the factory of descriptions; null, since this host builds no descriptions */
	public static Object getDescriptionFactory() {
		return null;
	}

}
