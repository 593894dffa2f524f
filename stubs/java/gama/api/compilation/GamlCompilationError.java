// Stand-in for the host's GAML compiler: one problem found while compiling a GAML resource.
package gama.api.compilation;

import org.eclipse.emf.ecore.EObject;

/**
 * A compilation problem.
 *
 * @param isError
 *            true for an error, false for a warning or an information
 * @param message
 *            the text shown to the user
 * @param source
 *            the model element the problem is about, or null
 */
public record GamlCompilationError(boolean isError, String message, EObject source) {}
