/*
 * Checks DisplaySource and its drafts on plain model text with a shared parser. A source built at
 * an offset inside a display reads it into a DisplayDraft of name, renderer, facets and LayerDraft
 * entries, and renders a changed draft back into the whole model. It can also create a new display
 * in an output. Rendering an unchanged draft gives back the original text, and otherwise only the
 * edited parts change. The tests also pin the first message that display and layer drafts report.
 */
package gaml.compiler.ui.wizards.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Facet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/** Job 8's rules: a display read into layer drafts and written back as patches, new displays, and the messages of the drafts. */
class DisplaySourceTest {

	private static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	/**
	 * The map display holds one layer of each kind read. A graphics block with a single draw is
	 * read as TEXT and the chart as RAW; worker inherits ant's aspect.
	 */
	private static final String MODEL = """
			model m
			species ant { aspect base {} }
			species worker parent: ant { aspect busy {} }
			grid cell;
			experiment main type: gui {
				output {
					display map type: opengl axes: false {
						species ant aspect: base;
						graphics "title" position: {0, 0} { draw "Hello" color: #red; }
						chart "c" { data "d" value: 1; }
						grid cell;
						agents "a" value: ant;
					}
					display other {}
				}
			}
			""";

	private static DisplaySource edit() {
		// The offset lies on the first layer inside display map, so that display is edited.
		return new DisplaySource(MODEL, MODEL.indexOf("species ant aspect"), PARSER, false);
	}

	@Test
	void readsTheLayersAndRendersOnlyTheChangedParts() {
		final DisplaySource source = edit();
		final DisplayDraft draft = source.draft();
		assertEquals("opengl", draft.renderer());
		assertEquals(List.of(LayerKind.SPECIES, LayerKind.TEXT, LayerKind.RAW, LayerKind.GRID, LayerKind.AGENTS),
				draft.layers().stream().map(LayerDraft::kind).toList());
		final LayerDraft text = draft.layers().get(1);
		// The text layer splits into three parts: the drawn expression, the layer's own facets
		// (its title becomes a name facet) and the draw's facets.
		assertEquals("\"Hello\"", text.expression());
		assertEquals(List.of(new Facet("name", "\"title\""), new Facet("position", "{0, 0}")), text.facets());
		assertEquals(List.of(new Facet("color", "#red")), text.textFacets());
		assertEquals(List.of(new Facet("value", "ant")), draft.layers().get(4).facets());
		// aspectNames includes inherited aspects, so worker lists ant's base before its own busy.
		assertEquals(List.of("base", "busy"), source.aspectNames("worker"));
		assertEquals(List.of("cell"), source.gridNames());
		// An unchanged draft renders to exactly MODEL.
		assertEquals(MODEL, source.render(draft));

		final List<LayerDraft> layers = new ArrayList<>(draft.layers());
		final LayerDraft species = layers.getFirst();
		// Each replaced layer keeps its id and source, which tie it to the layer it updates.
		layers.set(0, new LayerDraft(species.id(), species.kind(), "worker", List.of(new Facet("aspect", "busy")),
				List.of(), species.source()));
		layers.set(1, new LayerDraft(text.id(), text.kind(), "\"Bye\"", text.facets(), List.of(new Facet("color", "#blue")),
				text.source()));
		// Index 3 is the grid layer. The appended empty TEXT layer is written as 'graphics { draw
		// "Text"; }'.
		layers.remove(3);
		layers.add(LayerDraft.empty(LayerKind.TEXT));
		// Name, renderer and the axes facet change in the header. The new layer follows the last
		// kept layer, one tab in, and the chart's text is left as it was.
		assertEquals(MODEL.replace("display map type: opengl axes: false", "display world type: java2D axes: true")
				.replace("species ant aspect: base", "species worker aspect: busy")
				.replace("draw \"Hello\" color: #red", "draw \"Bye\" color: #blue")
				.replace("\t\t\tgrid cell;\n\t\t\tagents \"a\" value: ant;",
						"\t\t\tagents \"a\" value: ant;\n\tgraphics { draw \"Text\"; }"),
				source.render(new DisplayDraft("world", "java2D", List.of(new Facet("axes", "true")), layers,
						draft.trailingSource())));
	}

	@Test
	void createsADisplayInTheOutputAtTheCaretOrInANewOutput() {
		final String permanent = """
				model m
				experiment e {
					output {
						display v {}
					}
					permanent {
					}
				}
				""";
		// One empty graphics layer, with a newline as trailing source.
		final DisplayDraft draft = new DisplayDraft("w", "", List.of(), List.of(LayerDraft.empty(LayerKind.GRAPHICS)), "\n");
		// A caret on the permanent block puts the display at its top, one level deeper than the
		// block.
		assertEquals(permanent.replace("\tpermanent {\n", "\tpermanent {\n\t\tdisplay w {\n\t\t\tgraphics {\n\t\t}\n\t\t}\n"),
				new DisplaySource(permanent, permanent.indexOf("permanent"), PARSER, true).render(draft));
		final String bare = "model m\nexperiment e {\n}\n";
		// An experiment without an output gets a new output block before its closing brace, with
		// the display inside it.
		assertEquals("model m\nexperiment e {\n\toutput {\n\tdisplay w {\n\t\tgraphics {\n\t}\n\t}\n\t}\n}\n",
				new DisplaySource(bare, bare.indexOf("experiment"), PARSER, true).render(draft));
		// Offset 10 falls on the experiment line of bare, so creation is allowed there. In MODEL
		// it falls on the species line, so it is not.
		assertTrue(DisplaySource.canCreate(PARSER.parse(new java.io.StringReader(bare)).getRootASTElement(), 10));
		assertFalse(DisplaySource.canCreate(PARSER.parse(new java.io.StringReader(MODEL)).getRootASTElement(), 10));
		// Building a creating source where creation is not allowed throws.
		assertThrows(IllegalArgumentException.class, () -> new DisplaySource(MODEL, 10, PARSER, true));
	}

	@Test
	void reportsTheMessagesOfTheDisplayAndLayerDrafts() {
		final DisplaySource source = edit();
		final DisplayDraft draft = source.draft();
		final LayerDraft species = draft.layers().getFirst();
		// The name is compared with the other displays of the same owner.
		assertEquals("A display named other already exists in this owner.", source.validationError(
				new DisplayDraft("other", "", List.of(), List.of(), "")));
		// A layer is matched by its id, so giving an existing id another kind is refused.
		assertEquals("An existing layer's kind cannot be changed. Add a new layer instead.", source.validationError(
				new DisplayDraft("map", "", List.of(), List.of(new LayerDraft(species.id(), LayerKind.GRID, "cell",
						List.of(), List.of(), "")), "")));
		// Draft checks accept null lists and return the first rule that fails.
		assertEquals("Display name is required.", new DisplayDraft(" ", "", null, null, null).validationError());
		assertEquals("Use the Name and Renderer fields.",
				new DisplayDraft("d", "", List.of(new Facet("type", "opengl")), null, null).validationError());
		assertEquals("Duplicate layer identity. Use Duplicate to copy a layer.",
				new DisplayDraft("d", "", null, List.of(species, species), null).validationError());
		// Layer errors carry the 1-based position, so the empty agents layer at index 1 is 'Layer
		// 2'.
		assertEquals("Layer 2: Enter a value for value.", new DisplayDraft("d", "", null,
				List.of(species, LayerDraft.empty(LayerKind.AGENTS)), null).validationError());
		assertEquals("Enter the species.", LayerDraft.empty(LayerKind.SPECIES).validationError());
		assertEquals("Enter the layer's GAML source.", LayerDraft.empty(LayerKind.RAW).validationError());
		// The last argument of this constructor is a body, and a grid layer with one is refused.
		assertEquals("This layer kind does not accept a body.", new LayerDraft("g", LayerKind.GRID, "cell", null,
				null, null, "draw circle(1);").validationError());
		// parseLayer accepts only text holding exactly one layer statement.
		assertEquals("Enter exactly one layer declaration.", assertThrows(IllegalArgumentException.class,
				() -> DisplaySource.parseLayer("grid cell; grid cell;", "g", PARSER)).getMessage());
	}
}
