// Stand-in for the host's GAML compiler: the resource of a .gaml file (and of the synthetic: URIs of the forms). Its
// validation stands in for the compiler plainly: syntax errors come from the parser (getErrors()), and validate()
// reports the imports that are missing, cannot be read or are themselves in error. Nothing else is checked.
package gaml.compiler.resource;

import gama.api.compilation.GamlCompilationError;

import gaml.compiler.gaml.ExperimentFile;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.Import;
import gaml.compiler.gaml.Model;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.StringLiteral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * A parsed GAML file. Its imports are {@code import "path"} statements and, in a file holding only experiments, the
 * {@code model: 'path'} facet of an experiment; paths are resolved against the URI of the resource. The imports of a
 * resource whose URI has the scheme {@code synthetic} are not checked.
 */
public class GamlResource extends XtextResource {

	/**
	 * An import in error.
	 *
	 * @param source
	 *            the import statement, or the {@code model:} facet
	 * @param imported
	 *            the resolved URI of the imported file
	 * @param message
	 *            what is wrong with it
	 */
	public record ImportError(EObject source, URI imported, String message) {}

	/**
	 * What {@link GamlResource#validate()} found.
	 *
	 * @param importErrors
	 *            the imports in error, in source order
	 */
	public record ValidationContext(List<ImportError> importErrors) {

		/** @return the problems, as the compiler reports them */
		public Iterable<GamlCompilationError> getInternalErrors() {
			return importErrors.stream().map(error -> new GamlCompilationError(true, error.message(), error.source()))
					.toList();
		}
	}

	private static final ValidationContext EMPTY = new ValidationContext(List.of());

	private ValidationContext context = EMPTY;

	/** @return the result of the last {@link #validate()}, empty when there was none since the last parse */
	public ValidationContext getValidationContext() { return context; }

	/** Checks the imports of the parsed text. */
	public void validate() {
		final List<ImportError> errors = new ArrayList<>();
		if (getURI() == null || !"synthetic".equals(getURI().scheme())) {
			final ResourceSet resourceSet = getResourceSet() != null ? getResourceSet() : new XtextResourceSet();
			final Map<URI, String> checked = new HashMap<>();
			checked.put(getURI(), "");
			getImports().forEach((source, path) -> {
				final URI uri = resolve(path);
				final String problem = uri == null ? "is not a valid path" : problem(uri, resourceSet, checked);
				if (problem != null) {
					errors.add(new ImportError(source, uri, "Imported file '" + path + "' " + problem + "."));
				}
			});
		}
		context = new ValidationContext(List.copyOf(errors));
	}

	/** Forgets the result of the last {@link #validate()}. */
	void discardValidationContext() {
		context = EMPTY;
	}

	/** @return the resolved URIs of the files this resource imports (the invalid paths left out) */
	public List<URI> getImportedURIs() {
		return getImports().values().stream().map(this::resolve).filter(uri -> uri != null).distinct().toList();
	}

	/** @return each import of the parsed text, as the element that names it and the path written there */
	private Map<EObject, String> getImports() {
		final Map<EObject, String> result = new LinkedHashMap<>();
		final EObject root = getParseResult() == null ? null : getParseResult().getRootASTElement();
		final List<Import> imports = root instanceof Model model ? model.getImports()
				: root instanceof ExperimentFile file ? file.getImports() : List.of();
		for (final Import each : imports) {
			if (each.getImportURI() != null) {
				result.put(each, each.getImportURI());
			}
		}
		if (root instanceof ExperimentFile file) {
			for (final S_Experiment experiment : file.getExperiments()) {
				for (final Facet facet : experiment.getFacets()) {
					if ("model".equals(facet.getKey()) && facet.getExpr() instanceof StringLiteral path) {
						result.put(facet, path.getOp());
					}
				}
			}
		}
		return result;
	}

	private URI resolve(final String path) {
		try {
			final URI uri = URI.createURI(path);
			final URI base = getURI();
			return uri.isRelative() && base != null && base.isHierarchical() && !base.isRelative() ? uri.resolve(base)
					: uri;
		} catch (final IllegalArgumentException invalid) {
			return null;
		}
	}

	/**
	 * @param resourceSet
	 *            where the imported files are loaded
	 * @param checked
	 *            the problem of each file already checked ("" for none or for one being checked)
	 * @return what is wrong with the imported file, or null
	 */
	private static String problem(final URI uri, final ResourceSet resourceSet, final Map<URI, String> checked) {
		if (checked.containsKey(uri))
			return checked.get(uri).isEmpty() ? null : checked.get(uri);
		checked.put(uri, "");
		String problem = null;
		if (!resourceSet.getURIConverter().exists(uri, null)) {
			problem = "does not exist";
		} else {
			Resource imported = resourceSet.getResource(uri, false);
			try {
				// A copy loaded by an earlier validation is read again: the file may have changed since.
				if (imported != null) { imported.unload(); }
				imported = resourceSet.getResource(uri, true);
			} catch (final RuntimeException unreadable) {
				// Reported below.
			}
			if (imported == null || !imported.isLoaded()) {
				problem = "cannot be read";
			} else if (!imported.getErrors().isEmpty()) {
				problem = "has syntax errors";
			} else if (imported instanceof GamlResource gaml && gaml.getImportedURIs().stream()
					.anyMatch(next -> problem(next, resourceSet, checked) != null)) {
				problem = "imports a file in error";
			}
		}
		checked.put(uri, problem == null ? "" : problem);
		return problem;
	}

	@Override
	protected void updateInternalState(final IParseResult newParseResult) {
		super.updateInternalState(newParseResult);
		discardValidationContext();
	}

	@Override
	protected void clearInternalState() {
		super.clearInternalState();
		discardValidationContext();
	}
}
