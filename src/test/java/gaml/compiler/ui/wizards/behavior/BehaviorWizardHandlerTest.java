/*
 * Exercises the behavior wizard through its handler in a live GamlEditor. Each test opens a model,
 * sets the caret, opens the dialog inside answer, fills fields found by their "behavior.field"
 * data keys and presses a button. It then compares the document text. open is called with true in
 * the tests that create and with false in the one that edits the behavior at the caret.
 */
package gaml.compiler.ui.wizards.behavior;

import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.caret;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gama.ui.editor.internal.EditorActivator;

import gaml.compiler.ui.editor.GamlEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Job 7: creating and editing a reflex, init or abort through the handler of the editor's context menu. */
class BehaviorWizardHandlerTest {

	private static BehaviorWizardHandler handler() {
		return EditorActivator.getInstance().getInjector("gaml.compiler.Gaml").getInstance(BehaviorWizardHandler.class);
	}

	@Test
	void createsAReflexInTheSpeciesAtTheCaret() {
		final GamlEditor editor = open("reflex_create.gaml", """
				model m
				species ant {
					int x <- 1;
				}
				""");
		caret(editor, "int x", 0, 0);
		answer(() -> handler().open(editor, true), dialog -> {
			data(dialog, Text.class, "behavior.field", "Name").setText("grow");
			// Facet fields are keyed by 'facet:' followed by the facet name.
			data(dialog, Text.class, "behavior.field", "facet:when").setText("x < 10");
			data(dialog, StyledText.class, "behavior.field", "Code").setText("\t\tx <- x + 1;");
			press(dialog, "Create");
		});
		assertEquals("""
				model m
				species ant {
					int x <- 1;
					reflex grow when: x < 10 {
						x <- x + 1;
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void turnsTheReflexAtTheCaretIntoAnInit() {
		final GamlEditor editor = open("reflex_edit.gaml", """
				model m
				species ant {
					reflex step when: cycle > 1 {
						write 1;
					}
				}
				""");
		caret(editor, "step", 0, 0);
		answer(() -> handler().open(editor, false), dialog -> {
			final Combo kind = data(dialog, Combo.class, "behavior.field", "Kind");
			// Selecting a Combo item in code sends no event, so the Selection listener is fired by
			// hand to let the dialog react to the new kind.
			kind.select(kind.indexOf("init"));
			kind.notifyListeners(SWT.Selection, new Event());
			data(dialog, Text.class, "behavior.field", "Name").setText("");
			data(dialog, Text.class, "behavior.field", "facet:when").setText("true");
			// The expected header is a bare 'init {': the cleared name and the 'true' entered for
			// when leave nothing in it, and the body is kept.
			press(dialog, "Apply");
		});
		assertEquals("""
				model m
				species ant {
					init {
						write 1;
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void validateShowsTheBodyLineOfASyntaxError() {
		final String model = "model m\nglobal {\n}\n";
		final GamlEditor editor = open("reflex_validate.gaml", model);
		caret(editor, "global", 0, 0);
		answer(() -> handler().open(editor, true), dialog -> {
			data(dialog, StyledText.class, "behavior.field", "Code").setText("write 1;\nwrite 2;\nx <- ;");
			press(dialog, "Validate");
			find(dialog, Text.class, t -> t.getText().trim().startsWith("Code line 3: "));
			press(dialog, "Cancel");
		});
		// Cancel after Validate must leave the model unchanged.
		assertEquals(model, editor.getDocument().get());
	}
}
