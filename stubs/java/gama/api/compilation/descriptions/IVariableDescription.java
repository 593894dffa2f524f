// Plain stand-in for the host platform's description of an attribute: its name, type, facets and
// whether it may be redefined.
package gama.api.compilation.descriptions;

import gama.api.gaml.expressions.IExpressionDescription;
import gama.api.gaml.types.IType;
import gama.api.utils.interfaces.INamed;

/**
 * The description of an attribute of a species, a class or a skill.
 */
public interface IVariableDescription extends INamed {

	/** @return the type of the attribute; its text is the type as written in GAML */
	IType<?> getGamlType();

	/**
	 * @param name
	 *            a facet name such as {@code init}, {@code update}, {@code function}, {@code min} or {@code max}
	 * @return the expression of the facet, or null when the attribute does not declare it
	 */
	IExpressionDescription getFacet(String name);

	/** @return true when the attribute cannot be redefined */
	boolean isUnmodifiable();

}
