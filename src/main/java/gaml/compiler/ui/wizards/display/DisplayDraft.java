/*
 * Holds one display statement as an immutable value: its name, renderer, extra facets, layers and
 * the text kept after them. The constructor turns null parts into empty values and copies the
 * lists, so no field is null. validationError checks the name, then the facets, then each layer in
 * order, and returns the first problem it finds. header renders the statement's opening line.
 * LayerDraft uses the static facet helpers to check its facets the same way.
 */
package gaml.compiler.ui.wizards.display;

import gama.api.utils.prefs.GamaPreferences;

import gaml.compiler.ui.wizards.experiment.ExperimentDraft;
import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Editable model of a display declaration, its facets and its layers. */
public record DisplayDraft(String name, String renderer, List<SpeciesDraft.Facet> facets, List<LayerDraft> layers,
	String trailingSource) {

	public DisplayDraft(final String name, final String renderer, final List<SpeciesDraft.Facet> facets,
		final List<LayerDraft> layers, final String trailingSource) {
		this.name = name == null ? "" : name;
		this.renderer = renderer == null ? "" : renderer;
		this.facets = facets == null ? List.of() : List.copyOf(facets);
		this.layers = layers == null ? List.of() : List.copyOf(layers);
		this.trailingSource = trailingSource == null ? "" : trailingSource;
	}

	public static DisplayDraft empty() {
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		// When the draw-environment preference is off, a new display asks for axes explicitly; the
		// toolbar preference is handled the same way below.
		if (!GamaPreferences.Displays.CORE_DRAW_ENV.getValue()) { facets.add(new SpeciesDraft.Facet("axes", "true")); }
		if (!GamaPreferences.Displays.CORE_DISPLAY_TOOLBAR.getValue()) { facets.add(new SpeciesDraft.Facet("toolbar", "true")); }
		return new DisplayDraft("my_display", "java2D", facets, List.of(), "\n");
	}

	public String validationError() {
		if (name.isBlank()) return "Display name is required.";
		if (name.contains("\n") || name.contains("\r")) return "Display name must be on one line.";
		final String error = facetError(facets);
		if (error != null) return error;
		// Name and renderer are written by header from their own fields, so a free name or type
		// facet would appear twice in the output.
		if (find(facets, "name") != null || find(facets, "type") != null)
			return "Use the Name and Renderer fields.";
		final var identities = new HashSet<String>();
		for (final LayerDraft layer : layers) {
			if (!identities.add(layer.id())) return "Duplicate layer identity. Use Duplicate to copy a layer.";
			final String layerError = layer.validationError();
			// Duplicate ids are rejected above, so indexOf finds this layer itself, and the
			// message numbers it from 1.
			if (layerError != null) return "Layer " + (layers.indexOf(layer) + 1) + ": " + layerError;
		}
		return null;
	}

	public String header() {
		// For name my_display, renderer java2D and facet axes: true, the result is display, the
		// name as quoted by ExperimentDraft.quoteName, then type: java2D axes: true.
		final StringBuilder source = new StringBuilder("display ").append(ExperimentDraft.quoteName(name));
		if (!renderer.isBlank()) { source.append(" type: ").append(renderer); }
		appendFacets(source, facets);
		return source.toString();
	}

	static void appendFacets(final StringBuilder source, final List<SpeciesDraft.Facet> facets) {
		for (final SpeciesDraft.Facet facet : facets) {
			source.append(' ').append(facet.name()).append(": ").append(facet.value());
		}
	}

	public static String find(final List<SpeciesDraft.Facet> facets, final String name) {
		for (final SpeciesDraft.Facet facet : facets) {
			if (name.equals(facet.name())) return facet.value();
		}
		return null;
	}

	/**
	 * Checks each facet in order and reports the first failure; for [a: 1, a: 2] the result is
	 * Duplicate facet: a.
	 */
	static String facetError(final List<SpeciesDraft.Facet> facets) {
		final var names = new HashSet<String>();
		for (final SpeciesDraft.Facet facet : facets) {
			if (!SpeciesDraft.isIdentifier(facet.name())) return "Invalid facet name: " + facet.name();
			if (!names.add(facet.name())) return "Duplicate facet: " + facet.name();
			if (facet.value().isBlank()) return "Enter a value for " + facet.name() + ".";
		}
		return null;
	}
}
