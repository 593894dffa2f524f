/*
 * Describes the facets that a display-related GAML statement accepts and the value each boolean
 * facet takes when it is left out. of asks the compiler's artefact registry for the statement's
 * facets. When the keyword has no registered artefact, it reads the facets annotation on the
 * statement class listed in DISPLAY_DECLARATIONS instead. Both paths build the same record: type
 * names joined with or, a flag set only when bool is the single type, and required set as the
 * inverse of optional. defaultValue checks the same keyword table, so a keyword outside it gets no
 * default.
 */
package gaml.compiler.ui.wizards.display;

import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.additions.registries.ArtefactRegistry;
import gama.api.compilation.artefacts.IArtefact;
import gama.api.gaml.types.IType;
import gama.api.gaml.types.Types;
import gama.api.utils.prefs.GamaPreferences;
import gama.core.outputs.LayeredDisplayOutput;
import gama.core.outputs.layers.AgentLayerStatement;
import gama.core.outputs.layers.GraphicLayerStatement;
import gama.core.outputs.layers.GridLayerStatement;
import gama.core.outputs.layers.ImageLayerStatement;
import gama.core.outputs.layers.MeshLayerStatement;
import gama.core.outputs.layers.OverlayStatement;
import gama.core.outputs.layers.SpeciesLayerStatement;
import gama.core.outputs.layers.properties.CameraStatement;
import gama.core.outputs.layers.properties.LightStatement;
import gama.core.outputs.layers.properties.RotationStatement;
import gama.gaml.statements.draw.DrawStatement;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A compiler-discovered facet schema. */
public record DisplayFacet(String name, String type, boolean flag, boolean required, String documentation) {

	/**
	 * Returns the value a boolean facet has when it is absent, or null when no default is known;
	 * for example picture with refresh gives false, display_grid with wireframe gives FALSE, and
	 * graphics with wireframe gives null.
	 */
	public Boolean defaultValue(final String keyword, final List<SpeciesDraft.Facet> existing) {
	    if (!DISPLAY_DECLARATIONS.containsKey(keyword)) {
	        return null;
	    }
	    if ("display".equals(keyword)) {
	        // No default once a parent display is given (except for virtual), nor for axes when draw_env is set
	        if (!"virtual".equals(name)
	                && DisplayDraft.find(existing, "parent") != null
	            || ("axes".equals(name)
	                && DisplayDraft.find(existing, "draw_env") != null)) { return null; }
	        // Several defaults come from the user's display preferences, so they can change
	        // between calls; axes and draw_env share one preference.
	        return switch (name) {
	            case "antialias" -> GamaPreferences.Displays.CORE_ANTIALIAS.getValue();
	            case "axes", "draw_env" -> GamaPreferences.Displays.CORE_DRAW_ENV.getValue();
	            case "autosave" -> false;
	            case "fullscreen" -> false;
	            case "refresh" -> true;
	            case "light" -> true;
	            case "toolbar" -> GamaPreferences.Displays.CORE_DISPLAY_TOOLBAR.getValue();
	            case "virtual" -> false;
	            default -> null;
	        };
	    }
	    if ("draw".equals(keyword)) {
	        return switch (name) {
	            case "wireframe" -> false;
	            case "lighted", "perspective" -> true;
	            default -> null;
	        };
	    }
	    // The remaining keywords are layer and property statements; the grid-only switches default
	    // to false for display_grid and have no default elsewhere.
	    return switch (name) {
	        case "visible" -> true;
	        case "refresh" -> !"picture".equals(keyword);
	        case "triangulation", "wireframe", "grayscale", "smooth", "text" ->
	            "display_grid".equals(keyword) ? Boolean.FALSE : null;
	        case "selectable" -> true;
	        case "fading" -> false;
	        default -> null;
	    };
	}

	/**
	 * Maps each keyword the wizard handles to the statement class whose annotations back the
	 * fallback path of of.
	 */
	private static final Map<String, Class<?>> DISPLAY_DECLARATIONS =
			Map.ofEntries(
					Map.entry("display", LayeredDisplayOutput.class),
					Map.entry("species_layer", SpeciesLayerStatement.class),
					Map.entry("agents", AgentLayerStatement.class),
					Map.entry("display_grid", GridLayerStatement.class),
					Map.entry("picture", ImageLayerStatement.class),
					Map.entry("graphics", GraphicLayerStatement.class),
					Map.entry("draw", DrawStatement.class),
					Map.entry("mesh", MeshLayerStatement.class),
					Map.entry("overlay", OverlayStatement.class),
					Map.entry("camera", CameraStatement.class),
					Map.entry("light", LightStatement.class),
					Map.entry("rotation", RotationStatement.class));

	public static List<DisplayFacet> of(final String keyword) {
		final IArtefact.Symbol artefact = ArtefactRegistry.getStatementArtefact(keyword);
		final List<DisplayFacet> facets = new ArrayList<>();
		if (artefact == null) {
			// Fall back on the facet annotations of the statement class
			final Class<?> declaration = DISPLAY_DECLARATIONS.get(keyword);
			if (declaration == null) { return List.of(); }
			for (final facet facet : declaration.getAnnotation(facets.class).value()) {
				// Internal facets are hidden, and a facet limited by specific_to is kept only when
				// this keyword is in its list.
				if (facet.internal()
						|| (facet.specific_to().length != 0
								&& !Arrays.asList(facet.specific_to()).contains(keyword))) { continue; }
				// The documentation is the first doc entry's value, or the empty string when the
				// facet has no doc entry.
				facets.add(new DisplayFacet(
						facet.name(),
						Arrays.stream(facet.type()).mapToObj(DisplayFacet::typeName)
								.collect(Collectors.joining(" or ")),
						facet.type().length == 1 && facet.type()[0] == IType.BOOL,
						!facet.optional(),
						facet.doc().length == 0 ? "" : facet.doc()[0].value()));
			}
			return List.copyOf(facets);
		}
		// The registry reports facets by name; the same rules as the fallback apply, with type
		// names taken from the resolved type objects.
		artefact.getPossibleFacets(keyword).forEach((name, facet) -> {
			if (facet.isInternal()) return;
			final IType<?>[] types = facet.getTypes();
			facets.add(new DisplayFacet(name,
					Arrays.stream(types).map(type -> type.getName())
							.collect(Collectors.joining(" or ")),
					types.length == 1 && types[0].id() == IType.BOOL, !facet.isOptional(),
					facet.getDocumentation() == null ? "" : facet.getDocumentation().getContents()));
		});
		return List.copyOf(facets);
	}

	/**
	 * Maps a type id to the name shown in the form. Unlisted ids are resolved through Types, and
	 * any id that resolves to nothing reads as expression, as NONE does.
	 */
	private static String typeName(final int type) {
		return switch (type) {
			case IType.ID -> "id";
			case IType.LABEL -> "label";
			case IType.NONE -> "expression";
			case IType.INT -> "int";
			case IType.FLOAT -> "float";
			case IType.BOOL -> "bool";
			case IType.STRING -> "string";
			case IType.LIST -> "list";
			case IType.COLOR -> "rgb";
			case IType.POINT -> "point";
			case IType.MATRIX -> "matrix";
			case IType.PAIR -> "pair";
			case IType.AGENT -> "agent";
			case IType.FILE -> "file";
			case IType.SPECIES -> "species";
			case IType.CONTAINER -> "container";
			case IType.FONT -> "font";
			default -> {
				final IType<?> resolved = Types.get(type);
				yield resolved == null ? "expression" : resolved.getName();
			}
		};
	}
}
