/*
 * Tests BehaviorSource and BehaviorDraft without a workbench. A source is built from model text,
 * an offset and a shared parser; it reads the behavior at that offset into a draft and renders a
 * draft back into the whole model. It also checks a draft for name clashes with its siblings. The
 * last constructor argument is true for creation and false for editing. The draft's own rules are
 * then checked one message at a time.
 */
package gaml.compiler.ui.wizards.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Facet;

import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/** Job 7, the rules of the reflex form: reading a behavior back, patching it, creating one, and validation. */
class BehaviorSourceTest {

	/**
	 * One parser from the standalone setup serves every test here.
	 */
	private static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	private static final String MODEL = """
			model m
			global {
				reflex r when: x > 0 and y {
					write 1;
				}
				init {
					write 2;
				}
				abort a;
			}
			""";

	/**
	 * Builds an editing source at the first occurrence of text in MODEL.
	 */
	private static BehaviorSource at(final String text) {
		return new BehaviorSource(MODEL, MODEL.indexOf(text), PARSER, false);
	}

	/** The line of the edited behavior, or its lines up to the given end. */
	private static String edit(final String text, final BehaviorDraft draft, final String end) {
		// render returns the entire model. Offsets taken from MODEL stay valid in it, because
		// nothing before the edited line changes.
		final String rendered = at(text).render(draft);
		// The start of the line holding text: for 'reflex r', the tab that begins that line.
		final int start = MODEL.lastIndexOf('\n', MODEL.indexOf(text)) + 1;
		// The result runs up to and including the first end found from that line.
		return rendered.substring(start, rendered.indexOf(end, start) + end.length());
	}

	private static BehaviorDraft draft(final BehaviorKind kind, final String name, final String body,
			final Facet... facets) {
		return new BehaviorDraft(kind, name, List.of(facets), body);
	}

	@Test
	void readsTheBehaviorAtTheCaret() {
		// The body is the raw text between the braces, with its leading newline and the tab before
		// '}'. An abort without a block reads as an empty body.
		assertEquals(draft(BehaviorKind.REFLEX, "r", "\n\t\twrite 1;\n\t", new Facet("when", "x > 0 and y")),
				at("reflex r").draft());
		assertEquals(draft(BehaviorKind.ABORT, "a", ""), at("abort").draft());
		// A caret on the reflex's when facet can edit it, while one on a statement of its body
		// cannot.
		assertTrue(BehaviorWizardHandler.canEdit(at("reflex r"), MODEL.indexOf("when"), 0));
		assertFalse(BehaviorWizardHandler.canEdit(at("write 1"), MODEL.indexOf("write 1"), 0));
	}

	@Test
	void patchesTheKindNameFacetsAndBody() {
		final String body = "\n\t\twrite 1;\n\t";
		// Changing the kind rewrites the keyword and keeps the name, and the facet value ' z ' is
		// trimmed.
		assertEquals("\tabort r when: z {", edit("reflex r", draft(BehaviorKind.ABORT, "r", body, new Facet("when", " z ")), "{"));
		// A draft without facets drops the when facet from the header.
		assertEquals("\treflex q {", edit("reflex r", draft(BehaviorKind.REFLEX, "q", body), "{"));
		assertEquals("\tinit setup when: b {", edit("init", draft(BehaviorKind.INIT, "setup", "\n\t\twrite 2;\n\t",
				new Facet("when", "b")), "{"));
		// The abort had no block. Rendering a body opens one: a newline before the body and the
		// closing brace on its own line at the behavior's indentation.
		assertEquals("\tabort a when: c {\n\t\twrite 3;\n\t}",
				edit("abort", draft(BehaviorKind.ABORT, "a", "\t\twrite 3;", new Facet("when", "c")), "}"));
	}

	@Test
	void createsABehaviorBeforeTheClosingBraceOfItsOwner() {
		final String model = "model m\nspecies s {\n}\nexperiment e {}\n";
		// The caret in experiment e makes it the owner. Its empty {} is opened and the new init
		// goes on its own line, one tab in, and an empty name writes no name.
		assertEquals("model m\nspecies s {\n}\nexperiment e {\n\tinit when: b {\n\t}\n}\n",
				new BehaviorSource(model, model.indexOf("e {"), PARSER, true)
						.render(draft(BehaviorKind.INIT, "", "", new Facet("when", "b"))));
	}

	@Test
	void reportsTheFirstProblemOfADraft() {
		// A creating source checks the name against the behaviors of the same owner, so reusing
		// 'a' for a reflex is refused.
		final BehaviorSource creation = new BehaviorSource(MODEL, MODEL.indexOf("abort"), PARSER, true);
		assertEquals("A behavior named a already exists here; it would replace or be replaced by this reflex.",
				creation.validationError(draft(BehaviorKind.REFLEX, "a", "")));
		// A draft read unchanged has no error, so its own name does not count as a clash.
		assertNull(at("reflex r").validationError(at("reflex r").draft()));
		final Facet when = new Facet("when", "b");
		// The draft's own checks need no source and return the first failing rule as a message.
		assertEquals("State name is required.", draft(BehaviorKind.STATE, "", "").validationError());
		assertEquals("Reflex name must be a GAML identifier.", draft(BehaviorKind.REFLEX, "1x", "").validationError());
		assertEquals("Invalid facet name: 2w", draft(BehaviorKind.INIT, "", "", new Facet("2w", "b")).validationError());
		assertEquals("Use the Name field.", draft(BehaviorKind.INIT, "", "", new Facet("name", "b")).validationError());
		assertEquals("Duplicate facet: when", draft(BehaviorKind.INIT, "", "", when, when).validationError());
		assertEquals("Enter a value for facet when.",
				draft(BehaviorKind.INIT, "", "", new Facet("when", " ")).validationError());
		// 'b; c' holds two statements, so it is not one expression.
		assertEquals("The value of when must be a single expression.",
				draft(BehaviorKind.INIT, "", "", new Facet("when", "b; c")).validationError());
		// A task requires a weight facet, so a draft without one gets that facet's message.
		assertEquals("Enter a value for facet weight.", draft(BehaviorKind.TASK, "t", "").validationError());
	}
}
