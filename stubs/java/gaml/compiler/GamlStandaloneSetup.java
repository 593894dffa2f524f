// Stand-in for the host's GAML compiler: sets the GAML language up without an OSGi runtime (EMF package, the
// resource factory and service provider for *.gaml) and hands out its Guice injector.
package gaml.compiler;

import com.google.inject.Injector;

/**
 * Standalone set-up of the GAML language, done once per JVM.
 */
public class GamlStandaloneSetup extends GamlStandaloneSetupGenerated {

	private static Injector injector;

	/**
	 * Registers the language on first call.
	 *
	 * @return the injector of the GAML language, the same on every call
	 */
	public static synchronized Injector doSetup() {
		if (injector == null) {
			injector = new GamlStandaloneSetup().createInjectorAndDoEMFRegistration();
		}
		return injector;
	}
}
