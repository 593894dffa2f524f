/*
 * Tests SpeciesSource on a model string parsed by the GAML parser from a standalone setup. It
 * reads the declaration found at an offset, renders a draft back as small patches that keep the
 * surrounding text, and checks drafts against the rest of the model. An offset of -1 makes a
 * source for creating a declaration, and an optional Kind picks the keyword. Rendering is compared
 * with MODEL through replaces, so any change outside the patched span fails the test.
 */
package gaml.compiler.ui.wizards.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Facet;
import gaml.compiler.ui.wizards.species.SpeciesWizard.Kind;

import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/**
 * SpeciesSource, under jobs 3 and 4: reading the declaration at an offset, rendering a draft as the fewest patches of
 * the source, and the checks of a draft against the model.
 */
class SpeciesSourceTest {

	private static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	/**
	 * The comment between facets, the nested species and the class cover keeping text that is not
	 * a facet, finding nested declarations and telling the kinds apart.
	 */
	private static final String MODEL = """
			model m

			species animal {
				float energy <- 1.0;
			}

			species ant parent: animal /* kept */ frequency: 2 {
				int age <- 3 min: 0;
				species larva {}
			}

			class thing {}
			""";

	/**
	 * A draft with only a name and facets; skills, variables and the other parts are empty.
	 */
	private static SpeciesDraft draft(final String name, final Facet... facets) {
		return new SpeciesDraft(name, List.of(), List.of(facets), List.of(), "", List.of());
	}

	@Test
	void readsTheDeclarationAndRendersOnlyWhatChanged() {
		// The first "ant" in MODEL is the one in "species ant", because "animal" does not contain
		// it.
		final SpeciesSource ant = new SpeciesSource(MODEL, MODEL.indexOf("ant"), PARSER);
		assertEquals(List.of(new Facet("parent", "animal"), new Facet("frequency", "2")), ant.draft().facets());
		// The initial value 3 and min: 0 land in separate fields of the variable.
		assertEquals(List.of(new SpeciesDraft.Variable("age", "int", "3", "", "", "0", "")), ant.draft().variables());
		// An unchanged draft renders exactly the source it was read from.
		assertEquals(MODEL, ant.render(ant.draft()));
		final SpeciesDraft edited = new SpeciesDraft("bee", List.of("moving"),
				List.of(new Facet("parent", "animal"), new Facet("schedules", "[]")), ant.draft().variables(), "", List.of());
		// The name is patched in place and the comment is kept; removing frequency leaves its
		// surrounding spaces, and skills and schedules are added before the brace.
		assertEquals(MODEL.replace("ant parent: animal /* kept */ frequency: 2 {",
				"bee parent: animal /* kept */   skills: [moving] schedules: [] {"), ant.render(edited));
		// An offset inside a variable's body is not a species selection.
		assertFalse(ant.isSpeciesSelection(MODEL.indexOf("age"), 0));
		// An offset inside the body of ant finds the nested larva declaration.
		assertEquals("larva", new SpeciesSource(MODEL, MODEL.indexOf("larva"), PARSER).draft().name());
		assertEquals(Kind.CLASS, new SpeciesSource(MODEL, MODEL.indexOf("thing"), PARSER).kind());
		// Creating at -1 with Kind.GRID on CRLF text keeps CRLF line ends and adds a blank line
		// before the new grid.
		assertEquals("model m\r\n\r\ngrid g {\r\n}\r\n",
				new SpeciesSource("model m\r\n", -1, PARSER, Kind.GRID).render(draft("g")));
	}

	@Test
	void refusesWhatTheSourceCannotTake() {
		// An unclosed brace is a syntax error, and the constructor refuses the text before
		// anything is read.
		assertEquals("Fix the document's syntax errors first.", assertThrows(IllegalArgumentException.class,
				() -> new SpeciesSource("model m\nspecies a {", -1, PARSER)).getMessage());
		// The offset of "model" falls outside any species, grid or class declaration.
		assertEquals("Select a species, grid or class declaration (not global or world).", assertThrows(
				IllegalArgumentException.class, () -> new SpeciesSource(MODEL, MODEL.indexOf("model"), PARSER)).getMessage());
		final SpeciesSource creation = new SpeciesSource(MODEL, -1, PARSER);
		assertEquals("Species name must be a GAML identifier.", creation.validationError(draft("")));
		assertEquals("A species, grid or class named 'animal' already exists in this scope.",
				creation.validationError(draft("animal")));
		// thing is declared with class, so a species may not take it as parent.
		assertEquals("A species or grid cannot inherit from a class.",
				creation.validationError(draft("bee", new Facet("parent", "thing"))));
		// A value that carries another facet is not a single expression.
		assertEquals("Enter a single valid GAML expression for facet frequency.",
				creation.validationError(draft("bee", new Facet("frequency", "1 parent: ant"))));
		// null means the draft is valid: ant exists and is a species, so bee may inherit from it.
		assertNull(creation.validationError(draft("bee", new Facet("parent", "ant"))));
		assertEquals("The parent of a class must be another class.",
				new SpeciesSource(MODEL, -1, PARSER, Kind.CLASS).validationError(draft("box", new Facet("parent", "animal"))));
		final SpeciesSource animal = new SpeciesSource(MODEL, MODEL.indexOf("animal"), PARSER);
		// ant already has animal as its parent, so making ant the parent of animal would close a
		// loop.
		assertEquals("This parent would introduce an inheritance cycle.",
				animal.validationError(draft("animal", new Facet("parent", "ant"))));
		// animal declares energy, but this draft has none; removing body declarations is refused.
		assertEquals("Edit existing body declarations in the source editor.", animal.validationError(draft("animal")));
	}
}
