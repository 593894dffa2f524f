// Plain stand-in for the host platform's description of a class: its attributes.
package gama.api.compilation.descriptions;

import gama.api.utils.interfaces.INamed;

/**
 * The description of a class (the root of {@code class} declarations) or of a species.
 */
public interface IClassDescription extends INamed {

	/** @return the attributes, inherited ones included */
	Iterable<IVariableDescription> getAttributes();

}
