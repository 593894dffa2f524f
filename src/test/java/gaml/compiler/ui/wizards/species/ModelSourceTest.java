/*
 * Tests ModelSource and ModelDocumentation on a plain model string parsed by the GAML parser from
 * a standalone setup, with no editor open. It reads the global header as a SpeciesDraft and the
 * documentation comment as a ModelDocumentation, then renders both back into the text. Expected
 * output is MODEL with targeted replaces, so the licence line and everything else must come back
 * unchanged.
 */
package gaml.compiler.ui.wizards.species;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Facet;

import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/**
 * ModelSource and ModelDocumentation, under jobs 1 and 5: the global header and the documentation comment read from a
 * model, written back, and checked.
 */
class ModelSourceTest {

	private static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	private static final String MODEL = """
			// licence
			/**
			* Name: old
			* Some text
			* Author: Ann
			* Tags: t
			*/

			model old

			global frequency: 2 {
				int n <- 1;
			}
			""";

	@Test
	void readsAndRendersTheHeaderAndItsDocumentation() {
		// The offset of "global" selects the global declaration; its draft takes the model name,
		// old, and the facets of the global.
		final ModelSource source = new ModelSource(MODEL, MODEL.indexOf("global"), PARSER);
		final SpeciesDraft old = source.draft();
		assertEquals(List.of("old", List.of(new Facet("frequency", "2"))), List.of(old.name(), old.facets()));
		assertEquals(new ModelDocumentation("Ann", "t", "Some text"), source.documentation());
		final SpeciesDraft renamed = new SpeciesDraft("fresh", List.of(), List.of(new Facet("frequency", "3")),
				old.variables(), "", List.of());
		// Renaming writes "fresh" both in the Name line and in the model statement, and frequency
		// 2 becomes 3.
		assertEquals(MODEL.replace("old", "fresh").replace("2", "3"), source.render(renamed, source.documentation()));
		final ModelDocumentation edited = new ModelDocumentation("Bob", "", "Ends */ here\nSecond");
		final String rendered = source.render(old, edited);
		assertEquals(MODEL.replace("* Some text\n* Author: Ann\n* Tags: t",
				"* Ends * / here\n* Second\n* Author: Bob\n* Tags: "), rendered);
		assertEquals(edited, ModelDocumentation.read(rendered));
	}

	@Test
	void refusesWhatTheSourceCannotTake() {
		final SpeciesDraft empty = SpeciesDraft.empty();
		// A creation source with an empty draft fails on its empty name first.
		assertEquals("Model name must be a GAML identifier.", ModelSource.creation(PARSER).validationError(empty));
		final ModelSource source = new ModelSource(MODEL, MODEL.indexOf("global"), PARSER);
		// The global holds int n, but this draft has no variables; dropping existing declarations
		// is refused rather than applied.
		assertEquals("Edit existing global declarations in the source editor.",
				source.validationError(new SpeciesDraft("old", List.of(), source.draft().facets(), List.of(), "", List.of())));
		// "{" is not a single complete expression, so the frequency facet is refused.
		assertEquals("Enter a single valid GAML expression for facet frequency.",
				source.validationError(new SpeciesDraft("old", List.of(), List.of(new Facet("frequency", "{")),
						source.draft().variables(), "", List.of())));
	}
}
