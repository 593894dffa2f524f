// Plain stand-in for the host platform's description of an expression: only its GAML text.
package gama.api.gaml.expressions;

/**
 * The description of an expression written in a facet.
 */
@FunctionalInterface
public interface IExpressionDescription {

	/**
	 * @param includingBuiltIn
	 *            whether built-in parts are written too (ignored by the stand-in)
	 * @return the GAML text of the expression
	 */
	String serializeToGaml(boolean includingBuiltIn);

}
