package gaml.compiler.ui.editor;

import gama.ui.shared.resources.IGamaColors;

import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.validation.GamlResourceValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.graphics.Color;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.validation.Issue;

/**
 * What the editor toolbar shows after a validation: the status of the model when it cannot run, otherwise its
 * experiments, with their abbreviations and types (index-aligned), and the imported files in error by label.
 */
public record GamlEditorState(String status, Color color, List<String> experiments, List<String> abbreviations,
		List<String> experimentTypes, Map<String, URI> importedErrors) {

	/** The status of a valid model that declares no experiment. */
	static final String NO_EXPERIMENTS = "No experiments defined";

	/** Longest experiment name shown whole on a button. */
	private static final int ABBREVIATION_LENGTH = 20;

	/**
	 * Reads the state of a validated model.
	 *
	 * @param root the root of the parsed model, or null
	 * @param issues the issues of its validation
	 */
	static GamlEditorState of(final EObject root, final List<Issue> issues) {
		boolean errors = false;
		final Map<String, URI> imported = new LinkedHashMap<>();
		for (final Issue issue : issues) {
			if (issue.getSeverity() != Severity.ERROR) continue;
			if (GamlResourceValidator.IMPORT_ERROR.equals(issue.getCode())) {
				final URI uri = URI.createURI(issue.getData()[0]);
				imported.putIfAbsent(URI.decode(uri.lastSegment()), uri);
			} else {
				errors = true;
			}
		}
		final List<String> names = new ArrayList<>();
		final List<String> abbreviations = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		if (root != null) {
			for (final var it = root.eAllContents(); it.hasNext();) {
				if (!(it.next() instanceof final S_Experiment experiment) || experiment.getName() == null) continue;
				names.add(experiment.getName());
				abbreviations.add(experiment.getName().length() <= ABBREVIATION_LENGTH ? experiment.getName()
						: experiment.getName().substring(0, ABBREVIATION_LENGTH - 1) + "\u2026");
				types.add(type(experiment));
			}
		}
		// Errors of the model itself come before those of its imports.
		final String status = errors ? "Errors detected" : !imported.isEmpty() ? "Errors in imported files"
				: names.isEmpty() ? NO_EXPERIMENTS : null;
		return new GamlEditorState(status, errors || !imported.isEmpty() ? IGamaColors.ERROR : IGamaColors.OK,
				List.copyOf(names), List.copyOf(abbreviations), List.copyOf(types), Collections.unmodifiableMap(imported));
	}

	/** The type facet of an experiment without its quotes, gui when there is none. */
	private static String type(final S_Experiment experiment) {
		for (final Facet facet : experiment.getFacets()) {
			if ("type".equals(facet.getKey()) && facet.getExpr() != null)
				return NodeModelUtils.getTokenText(NodeModelUtils.findActualNodeFor(facet.getExpr()))
						.replaceAll("^[\"']|[\"']$", "");
		}
		return "gui";
	}

	public String getStatus() { return status; }

	public Color getColor() { return color; }

	public List<String> getExperimentTypes() { return experimentTypes; }

	public Map<String, URI> getImportedErrors() { return importedErrors; }

	public boolean hasImportedErrors() { return !importedErrors.isEmpty(); }

	/** Experiments are shown only for a model that can run. */
	public boolean isShowingExperiments() { return status == null; }
}
