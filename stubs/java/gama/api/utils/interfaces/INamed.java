// Plain stand-in for the host platform's interface of named things.
package gama.api.utils.interfaces;

/**
 * Something with a name.
 */
public interface INamed {

	/** @return the name */
	String getName();

}
