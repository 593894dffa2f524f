/*
 * Holds one layer of a display draft as an immutable record: its kind, main expression, facets,
 * draw facets for text layers, raw source for RAW layers and an optional body. Layers are told
 * apart by id rather than by content. DisplayDraft rejects two layers with the same id, which is
 * why duplicate gives the copy a fresh one.
 */
package gaml.compiler.ui.wizards.display;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One typed or raw complete layer. */
public record LayerDraft(String id, LayerKind kind, String expression, List<SpeciesDraft.Facet> facets,
	List<SpeciesDraft.Facet> textFacets, String source, String body) {

	/**
	 * Sets the body to empty for callers that have none.
	 */
	public LayerDraft(final String id, final LayerKind kind, final String expression,
		final List<SpeciesDraft.Facet> facets, final List<SpeciesDraft.Facet> textFacets, final String source) {
		this(id, kind, expression, facets, textFacets, source, "");
	}

	/**
	 * Id and kind must not be null; the other parts fall back to empty values, and the lists are
	 * copied.
	 */
	public LayerDraft {
		Objects.requireNonNull(id);
		Objects.requireNonNull(kind);
		expression = expression == null ? "" : expression;
		facets = facets == null ? List.of() : List.copyOf(facets);
		textFacets = textFacets == null ? List.of() : List.copyOf(textFacets);
		source = source == null ? "" : source;
		body = body == null ? "" : body;
	}

	public static LayerDraft empty(final LayerKind kind) {
		// A new text layer starts with the GAML string literal "Text", so its expression is not
		// blank.
		return new LayerDraft(UUID.randomUUID().toString(), kind,
				kind == LayerKind.TEXT ? "\"Text\"" : "",
				List.of(), List.of(), "");
	}

	public LayerDraft duplicate() {
		return new LayerDraft(UUID.randomUUID().toString(), kind, expression, facets, textFacets, source, body);
	}

	public String validationError() {
		if (id.isBlank()) return "A layer needs an identity.";
		// A RAW layer holds a whole statement in source, so only that field is checked.
		if (kind == LayerKind.RAW) return source.isBlank() ? "Enter the layer's GAML source." : null;
		if (expression.isBlank() && (kind == LayerKind.SPECIES || kind == LayerKind.GRID || kind == LayerKind.TEXT
			|| kind == LayerKind.MESH || kind == LayerKind.CAMERA || kind == LayerKind.LIGHT
			|| kind == LayerKind.ROTATION)) {
			// For example, a blank MESH layer gives Enter the mesh source., and a blank CAMERA or
			// LIGHT layer gives Enter the name.
			final String role = kind == LayerKind.TEXT ? "text expression" : kind == LayerKind.MESH
				? "mesh source" : kind == LayerKind.ROTATION ? "rotation angle"
						: kind == LayerKind.CAMERA || kind == LayerKind.LIGHT ? "name" : "species";
			return "Enter the " + role + ".";
		}
		if (!kind.hasBody() && !body.isEmpty()) return "This layer kind does not accept a body.";
		if (kind != LayerKind.TEXT && !textFacets.isEmpty()) return "Draw facets belong to text layers only.";
		final String facetError = DisplayDraft.facetError(facets);
		if (facetError != null) return facetError;
		if (kind.expressionFacet() != null && DisplayDraft.find(facets, kind.expressionFacet()) != null)
			return "Use the expression field for " + kind.expressionFacet() + ".";
		final String textError = DisplayDraft.facetError(textFacets);
		if (textError != null) return textError;
		if (DisplayDraft.find(textFacets, "geometry") != null) return "Use the text expression field.";
		// Every required facet in the compiler schema must be given except the one the expression
		// field supplies; TEXT has no such facet, so all of its required facets are checked.
		for (final DisplayFacet facet : DisplayFacet.of(kind.compilerKeyword())) {
			if (facet.required() && !facet.name().equals(kind.expressionFacet())
				&& DisplayDraft.find(facets, facet.name()) == null)
				return "Enter a value for " + facet.name() + ".";
		}
		return null;
	}
}
