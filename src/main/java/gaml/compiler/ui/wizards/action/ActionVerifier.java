/*
 * Checks an edited action body by compiling the whole model around it and reporting errors as
 * lines of that body. verify joins the context's prefix, the body and the suffix into one text,
 * loads it into a fresh resource and collects the load errors first; only when there are none does
 * it validate and add the compiler's errors. problem turns each error's offset, or its line when
 * no offset is known, into a body line. dispose runs after each load attempt, so the temporary
 * resource and everything it pulled in are unloaded.
 */
package gaml.compiler.ui.wizards.action;

import gama.api.compilation.GamlCompilationError;

import gaml.compiler.indexer.GamlResourceIndexer;
import gaml.compiler.resource.GamlResource;
import gaml.compiler.resource.GamlResourceServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.diagnostics.AbstractDiagnostic;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.LazyStringInputStream;

/**
 * Compiles a candidate model and maps each error to a line of the action body when the error lies inside it.
 */
public final class ActionVerifier {

	/** A compilation diagnostic, mapped to a line of the action body when possible. */
	public record Problem(String message, boolean inBody, int bodyLine) {
		@Override
		public String toString() {
			return inBody ? "Code line " + bodyLine + ": " + message : message;
		}
	}

	private ActionVerifier() {}

	/** Loads, resolves and validates the candidate source and returns its errors. */
	public static List<Problem> verify(final ActionBodyContext context, final String body) {
		final String text = context.text(body);
		final List<Problem> problems = new ArrayList<>();
		// A new resource set on each call means that candidates never share loaded resources with
		// one another.
		final Resource raw = new XtextResourceSet().createResource(context.uri());
		if (!(raw instanceof GamlResource resource))
			throw new IllegalStateException("The GAML compiler is not available to verify the code.");

		try {
			resource.load(new LazyStringInputStream(text, resource.getEncoding()), Map.of());
			EcoreUtil.resolveAll(resource);
			// Validation runs only when loading reported no errors.
			for (final Resource.Diagnostic error : resource.getErrors()) {
				problems.add(problem(context, text, error.getMessage(),
						error instanceof AbstractDiagnostic diagnostic ? diagnostic.getOffset() : -1, error.getLine()));
			}
			if (!problems.isEmpty())
				return List.copyOf(problems);
			try {
				resource.validate();
			} catch (final RuntimeException error) {
				problems.add(new Problem(String.valueOf(error.getMessage()), false, 0));
			}
			for (final GamlCompilationError error : resource.getValidationContext().getInternalErrors()) {
				// Entries that are not errors are skipped.
				if (!error.isError())
					continue;
				final ICompositeNode node = error.source() == null ? null
						: NodeModelUtils.findActualNodeFor(error.source());
				problems.add(problem(context, text, error.message(),
						node == null ? -1 : node.getOffset(),
						node == null ? -1 : node.getStartLine()));
			}
		} catch (final IOException error) {
			problems.add(new Problem("Cannot read the code: " + error.getMessage(), false, 0));
		} finally {
			dispose(resource);
		}
		return List.copyOf(problems);
	}

	private static Problem problem(final ActionBodyContext context, final String text, final String message,
			final int offset, final int line) {
		final int bodyStart = context.prefix().length();
		final int bodyEnd = text.length() - context.suffix().length();
		final int prefixLines = (int) context.prefix().chars().filter(ch -> ch == '\n').count() + 1;
		if (offset >= bodyStart && offset <= bodyEnd) {
			final int bodyLine = (int) text.substring(bodyStart, offset).chars().filter(ch -> ch == '\n').count() + 1;
			return new Problem(message, true, bodyLine);
		}
		if (offset < 0 && line >= prefixLines
				&& line <= prefixLines + (int) text.substring(bodyStart, bodyEnd).chars().filter(ch -> ch == '\n').count()) {
			return new Problem(message, true, line - prefixLines + 1);
		}
		return new Problem(message, false, 0);
	}

	/** Resets the temporary resource and unloads everything its resource set loaded. */
	private static void dispose(final GamlResource resource) {
		try {
			GamlResourceServices.discardValidationContext(resource);
			// Reparsing a minimal model replaces the candidate's content before the imports are
			// updated from it.
			resource.reparse("model action_wizard_disposed");
			GamlResourceIndexer.updateImports(resource);
			GamlResourceServices.discardValidationContext(resource);
		} catch (final Exception ignored) {
			// Failures here are ignored; the resources are still unloaded below.
		} finally {
			final ResourceSet resourceSet = resource.getResourceSet();
			// A copy of the list is iterated, so changes to the set's list during unloading cannot
			// disturb the loop.
			for (final Resource loaded : List.copyOf(resourceSet.getResources())) {
				loaded.unload();
			}
			resourceSet.getResources().clear();
		}
	}
}
