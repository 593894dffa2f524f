/*
 * Tests ActionSource and ActionDraft on a species that declares actions in four forms: with an
 * argument list, as a typed function, with a type facet, and as a virtual action without a block.
 * The cases cover reading a draft at a caret, patching the header and body, creating a new action
 * in its owner, and reporting the first problem of a draft.
 */
package gaml.compiler.ui.wizards.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.action.ActionDraft.Argument;

import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/** Job 6, the rules of the action form: reading an action back, patching it, creating one, and validation. */
class ActionSourceTest {

	/**
	 * A standalone GAML parser that needs no workbench, also used by the extraction tests.
	 */
	static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	static final String MODEL = """
			model m
			species ant {
				action grow(int d <- 1, float r) {
					write d;
				}
				int size(int s) {
					return s;
				}
				action stop type: int {
					return abs(0);
				}
				action wait() virtual: true;
			}
			""";

	/**
	 * The caret is at the first occurrence of the word, and false means an existing action is
	 * edited, not created.
	 */
	private static ActionSource at(final String word) {
		return new ActionSource(MODEL, MODEL.indexOf(word), PARSER, false);
	}

	/** Renders the edited action and returns its line(s) from the start of the action to the given end. */
	private static String edit(final String word, final ActionDraft draft, final String end) {
		// Cuts from the start of the line that holds the first occurrence of the new name up to
		// the first "end" after it. With "{" as end, this returns the header line through its
		// opening brace.
		final String text = at(word).render(draft);
		final int start = text.lastIndexOf('\n', text.indexOf(draft.name())) + 1;
		return text.substring(start, text.indexOf(end, start) + end.length());
	}

	private static ActionDraft with(final ActionDraft draft, final String name, final String type,
			final boolean virtual, final List<Argument> arguments) {
		return new ActionDraft(name, type, virtual, arguments, draft.body());
	}

	@Test
	void readsTheActionAtTheCaret() {
		// The body keeps the newline and indentation found between the braces.
		assertEquals(new ActionDraft("grow", "action", false,
				List.of(new Argument("d", "int", "1"), new Argument("r", "float", "")), "\n\t\twrite d;\n\t"),
				at("grow").draft());
		// Both a type-first declaration and a "type:" facet are read as the return type.
		assertEquals("int", at("size").draft().returnType());
		assertEquals("int", at("stop").draft().returnType());
		assertTrue(at("wait").draft().virtual());
		// Rendering an unchanged draft returns the same string instance, so nothing is rewritten.
		assertSame(MODEL, at("grow").render(at("grow").draft()));
	}

	@Test
	void patchesTheNameArgumentsAndReturnType() {
		final ActionDraft grow = at("grow").draft();
		// Only the changed parts are patched. Removing the default "<- 1" leaves the spaces around
		// it ("d  ,"), and "int" replaces the "action" keyword.
		assertEquals("\tint expand(int d  , float rate <- 2.0) {", edit("grow", with(grow, "expand", "int", false,
				List.of(new Argument("d", "int", ""), new Argument("rate", "float", "2.0"))), "{"));
		// Reordering keeps each existing argument's text, and the new argument is appended without
		// a default.
		assertEquals("\taction grow(float r, int d <- 1, bool b) {", edit("grow", with(grow, "grow", "action", false,
				List.of(grow.arguments().get(1), grow.arguments().get(0), new Argument("b", "bool", ""))), "{"));
		// An empty return type turns "int size" into "action size".
		assertEquals("\taction size(int s) {", edit("size", with(at("size").draft(), "size", "", false,
				at("size").draft().arguments()), "{"));
		// The "action" type removes the "type: int" facet, and with no arguments no list is added.
		assertEquals("\taction stop {", edit("stop", with(at("stop").draft(), "stop", "action", false, List.of()), "{"));
		// Another type replaces the value of the existing facet.
		assertEquals("\taction stop type: float {",
				edit("stop", with(at("stop").draft(), "stop", "float", false, List.of()), "{"));
	}

	@Test
	void makesAnActionVirtualOrGivesItABlock() {
		final ActionDraft grow = at("grow").draft();
		// The virtual facet is inserted before the brace, and the block body is replaced by the
		// draft's.
		assertEquals("\taction grow(int d <- 1, float r) virtual: true {\n\t\twrite 2;\n\t}", edit("grow",
				new ActionDraft("grow", "action", true, grow.arguments(), "\n\t\twrite 2;\n\t"), "}"));
		// Turning the virtual action into a block removes the facet and wraps the body in a new
		// line and closing brace.
		assertEquals("\taction wait() {\n\t\twrite 0;\n\t}",
				edit("wait", new ActionDraft("wait", "action", false, List.of(), "\t\twrite 0;"), "}"));
		// Without an argument list, one is added after the name, never in a later expression.
		final List<Argument> n = List.of(new Argument("n", "int", ""));
		assertEquals("\taction stop(int n) type: int {\n\t\treturn abs(0);",
				edit("stop", with(at("stop").draft(), "stop", "int", false, n), ";"));
		assertEquals("\taction stop(int n) virtual: true type: int {",
				edit("stop", with(at("stop").draft(), "stop", "int", true, n), "{"));
		assertEquals("\taction stop virtual: true type: int {",
				edit("stop", with(at("stop").draft(), "stop", "int", true, List.of()), "{"));
	}

	@Test
	void createsAnActionBeforeTheClosingBraceOfItsOwner() {
		final String model = "model m\nglobal {\n}\nspecies a { int x; }\n";
		// The caret inside species a places the new action before that species' closing brace. A
		// virtual draft ends with ";" instead of a block.
		assertEquals("model m\nglobal {\n}\nspecies a { int x; \n\taction f(int n) virtual: true;\n}\n",
				new ActionSource(model, model.indexOf("int x"), PARSER, true).render(
						new ActionDraft("f", "", true, List.of(new Argument("n", "int", "")), "")));
		// Offset 0 lies outside any species, so the action goes into global. An empty argument
		// list is written as "()".
		assertEquals("model m\nglobal {\n\tfloat g() {\n\t}\n}\nspecies a { int x; }\n",
				new ActionSource(model, 0, PARSER, true).render(new ActionDraft("g", "float", false, List.of(), "")));
	}

	@Test
	void reportsTheFirstProblemOfADraft() {
		// Creating inside species ant makes the name grow a clash.
		final ActionSource creation = new ActionSource(MODEL, MODEL.indexOf("int size"), PARSER, true);
		final Argument n = new Argument("n", "int", "");
		assertEquals("An action named grow already exists here.",
				creation.validationError(new ActionDraft("grow", "", false, List.of(), "")));
		// Editing grow under its own name is not a clash.
		assertNull(at("grow").validationError(at("grow").draft()));
		// The draft's own check covers names, types and arguments, and each draft here breaks one
		// rule.
		assertEquals("Action name must be a GAML identifier.", new ActionDraft("", "", false, List.of(), "").validationError());
		assertEquals("Action name must be a GAML identifier.", new ActionDraft("2x", "", false, List.of(), "").validationError());
		// An unbalanced type is rejected, and the message quotes it as typed.
		assertEquals("Invalid return type: list<int", new ActionDraft("f", "list<int", false, List.of(), "").validationError());
		assertEquals("Duplicate argument: n", new ActionDraft("f", "", false, List.of(n, n), "").validationError());
		assertEquals("Argument name must be a GAML identifier: ''.",
				new ActionDraft("f", "", false, List.of(new Argument("", "int", "")), "").validationError());
		assertEquals("Enter a type for argument n.",
				new ActionDraft("f", "", false, List.of(new Argument("n", " ", "")), "").validationError());
		// A default that holds two statements is refused.
		assertEquals("The default value of n must be a single expression.",
				new ActionDraft("f", "", false, List.of(new Argument("n", "int", "1; x")), "").validationError());
	}
}
