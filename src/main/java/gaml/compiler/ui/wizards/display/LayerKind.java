/*
 * Lists the layer kinds the wizard edits. Each kind carries the keyword written in GAML, the
 * keyword used to look up its facet schema, and the facet that the expression field fills.
 */
package gaml.compiler.ui.wizards.display;

import gaml.compiler.ui.wizards.species.WizardWidgets;

import java.util.Locale;

/** Specialized layer kinds. RAW edits one complete statement. */
public enum LayerKind {

	SPECIES("species", "species_layer", "species"),
	AGENTS("agents", "agents", "name"),
	GRID("grid", "display_grid", "species"),
	IMAGE("image", "picture", "name"),
	/**
	 * TEXT and GRAPHICS both write graphics; TEXT has no expression facet.
	 */
	TEXT("graphics", "graphics", null),
	MESH("mesh", "mesh", "source"),
	GRAPHICS("graphics", "graphics", "name"),
	OVERLAY("overlay", "overlay", "name"),
	CAMERA("camera", "camera", "name"),
	LIGHT("light", "light", "name"),
	ROTATION("rotation", "rotation", "angle"),
	RAW("", "", null);

	private final String keyword;
	private final String compilerKeyword;
	private final String expressionFacet;

	LayerKind(final String keyword, final String compilerKeyword, final String expressionFacet) {
		this.keyword = keyword;
		this.compilerKeyword = compilerKeyword;
		this.expressionFacet = expressionFacet;
	}

	public String keyword() { return keyword; }

	public String compilerKeyword() { return compilerKeyword; }

	public String expressionFacet() { return expressionFacet; }

	/**
	 * Only these five kinds may carry a body; LayerDraft rejects a body on any other kind.
	 */
	public boolean hasBody() {
		return this == GRAPHICS || this == OVERLAY
			|| this == SPECIES || this == AGENTS || this == LIGHT;
	}

	public String title() { return WizardWidgets.labelText(name().toLowerCase(Locale.ROOT)); }
}
