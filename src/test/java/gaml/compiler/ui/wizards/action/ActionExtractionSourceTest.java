/*
 * Tests ActionExtractionSource on one fixed model whose global declares an action, a reflex
 * containing a return, and an aspect. Each case selects its text at the first occurrence in the
 * model. It then checks either the proposed draft and the rendered model, or the first validation
 * message.
 */
package gaml.compiler.ui.wizards.action;

import static gaml.compiler.ui.wizards.action.ActionSourceTest.PARSER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import gaml.compiler.ui.wizards.action.ActionDraft.Argument;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6, extraction: which selections can be moved into a new action, and the call that replaces them. */
class ActionExtractionSourceTest {

	private static final String MODEL = """
			model m
			global {
				int n <- 1;
				action my_action {
					write 0;
				}
				reflex step {
					int k <- n;
					write k;
					if (k > 0) {
						return;
					}
				}
				aspect base {
					draw circle(1);
				}
			}
			""";

	/**
	 * The selection is the first occurrence of the text, so each chosen text must appear once or
	 * first where intended.
	 */
	private static ActionExtractionSource select(final String text) {
		return new ActionExtractionSource(MODEL, MODEL.indexOf(text), text.length(), PARSER);
	}

	private static String problem(final String text) {
		final ActionExtractionSource extraction = select(text);
		// The checks pass true as the flag, which is the case where the selection itself is
		// validated.
		return extraction.validationError(extraction.draft(), true);
	}

	@Test
	void replacesTheSelectionWithACallPassingTheRequiredArguments() {
		final ActionExtractionSource extraction = select("write k;");
		// The proposed draft is named my_action_2, since the model already has my_action. It has
		// no arguments, and its body is the selected text.
		assertEquals(new ActionDraft("my_action_2", "action", false, List.of(), "write k;"), extraction.draft());
		final ActionDraft draft = new ActionDraft("my_action_2", "", false,
				List.of(new Argument("k", "int", ""), new Argument("m", "int", "5")), "write k;");
		// Only k is passed in the call, because m has a default of 5. The new action goes before
		// the closing brace of global, after the aspect, and the body keeps the selected text
		// without added indentation.
		assertEquals(MODEL.replace("\t\twrite k;", "\t\tdo my_action_2 (k: k);").replace("\t}\n}", """
					}
					action my_action_2(int k, int m <- 5) {
				write k;
					}
				}"""), extraction.render(draft, true));
		// With the flag false, the selection stays in place and only an empty action is added. An
		// empty return type renders as the "action" keyword.
		assertEquals(MODEL.replace("\t}\n}", "\t}\n\taction my_action_2() {\n\t}\n}"),
				extraction.render(new ActionDraft("my_action_2", "", false, List.of(), ""), false));
	}

	@Test
	void refusesSelectionsThatCannotBeMoved() {
		assertEquals("Selections containing return, break or continue cannot be moved safely into a separate action.",
				problem("if (k > 0) {\n\t\t\treturn;\n\t\t}"));
		assertEquals("The selection cuts through a statement. Select complete statements only.",
				problem("int k <- n;\n\t\twrite"));
		assertEquals("Drawing/output code cannot be extracted as an agent action.", problem("draw circle(1);"));
		final ActionExtractionSource extraction = select("write k;");
		final ActionDraft virtual = new ActionDraft("f", "", true, List.of(), "");
		assertEquals("An extracted action cannot be virtual. Uncheck Include selection to create a virtual action.",
				extraction.validationError(virtual, true));
		// With the flag false, a selection containing return is not checked, and a virtual draft
		// is accepted.
		assertNull(select("return;").validationError(virtual, false));
	}
}
