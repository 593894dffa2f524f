/*
 * Drives the action wizard end to end in a live GamlEditor. Each test opens a model, places the
 * caret or a selection, and opens the dialog through the handler. Inside answer's callback it
 * fills the fields found by their "action.field" data keys and presses buttons, then compares the
 * whole document text. The boolean given to open is true in the tests that create or extract an
 * action and false in the one that edits the action at the caret.
 */
package gaml.compiler.ui.wizards.action;

import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.caret;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gama.ui.editor.internal.EditorActivator;

import gaml.compiler.ui.editor.GamlEditor;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Job 6: creating, editing and extracting an action through the handler of the editor's context menu. */
class ActionWizardHandlerTest {

	/**
	 * Looked up through the injector registered for the GAML language, so the handler's injected
	 * members are filled in.
	 */
	private static ActionWizardHandler handler() {
		return EditorActivator.getInstance().getInjector("gaml.compiler.Gaml").getInstance(ActionWizardHandler.class);
	}

	@Test
	void createsAnActionInTheSpeciesAtTheCaret() {
		final GamlEditor editor = open("action_create.gaml", """
				model m
				species ant {
					int x <- 1;
				}
				""");
		// The caret inside the species body makes ant the owner, and the new action is inserted
		// before ant's closing brace.
		caret(editor, "int x", 0, 0);
		answer(() -> handler().open(editor, true), dialog -> {
			data(dialog, Text.class, "action.field", "Name").setText("grow");
			// Add creates one argument, rendered as 'int arg1', which the code below then uses.
			press(dialog, "Add");
			// The code keeps its own two-tab indentation in the result, one level inside the
			// action header.
			data(dialog, StyledText.class, "action.field", "Code").setText("\t\tx <- x + arg1;");
			press(dialog, "Create");
		});
		assertEquals("""
				model m
				species ant {
					int x <- 1;
					action grow(int arg1) {
						x <- x + arg1;
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void editsTheActionAtTheCaret() {
		final GamlEditor editor = open("action_edit.gaml", """
				model m
				species ant {
					int x <- 1;
					action grow(int d) {
						x <- x + d;
					}
				}
				""");
		// The caret on the action's name selects that action for editing.
		caret(editor, "grow", 1, 0);
		answer(() -> handler().open(editor, false), dialog -> {
			data(dialog, Text.class, "action.field", "Name").setText("expand");
			// A return type replaces the 'action' keyword, as the expected 'int expand(...)'
			// shows.
			data(dialog, Combo.class, "action.field", "Returns").setText("int");
			// The default goes to the single existing argument d, rendered as 'int d <- 2'.
			data(dialog, Text.class, "action.field", "Argument default").setText("2");
			press(dialog, "Apply");
		});
		assertEquals("""
				model m
				species ant {
					int x <- 1;
					int expand(int d <- 2) {
						x <- x + d;
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void extractsTheSelectedStatementsIntoANewAction() {
		final String model = """
				model m
				global {
					int total <- 0;
					reflex step {
						total <- total + 1;
						write total;
					}
				}
				""";
		final GamlEditor editor = open("action_extract.gaml", model);
		// The selection covers whole lines of the reflex body, from their leading tabs to the
		// final newline.
		final String selected = "\t\ttotal <- total + 1;\n\t\twrite total;\n";
		editor.getSelectionProvider().setSelection(new TextSelection(model.indexOf(selected), selected.length()));
		answer(() -> handler().open(editor, true), dialog -> {
			data(dialog, Text.class, "action.field", "Name").setText("count");
			press(dialog, "Create");
		});
		// The selected lines become 'do count;' in place, and the new action is appended before
		// the closing brace of global with the lines unchanged. The escape keeps the header's
		// single tab explicit, because the text block strips only the shared leading whitespace.
		assertEquals("""
				model m
				global {
					int total <- 0;
					reflex step {
						do count;
					}
				\taction count() {
						total <- total + 1;
						write total;
				}
				}
				""", editor.getDocument().get());
	}

	@Test
	void createsASeparateActionWhenIncludeSelectionIsUnchecked() {
		final String model = "model m\nglobal {\n\treflex step {\n\t\twrite 1;\n\t}\n}\n";
		final GamlEditor editor = open("action_separate.gaml", model);
		caret(editor, "write 1;", 0, 8);
		answer(() -> handler().open(editor, true), dialog -> {
			// Pressing the checkbox unticks Include selection, so the statement at the caret is
			// left in the reflex.
			press(dialog, "Include selection");
			data(dialog, StyledText.class, "action.field", "Code").setText("\t\twrite 2;");
			press(dialog, "Create");
		});
		// The expected text is derived from the input: only an action with the default name
		// my_action is added after the reflex, one tab deep.
		assertEquals(model.replace("\t}\n}", "\t}\n\taction my_action() {\n\t\twrite 2;\n\t}\n}"),
				editor.getDocument().get());
	}

	@Test
	void validateShowsTheBodyLineOfASyntaxError() {
		final String model = """
				model m
				global {
				}
				""";
		final GamlEditor editor = open("action_validate.gaml", model);
		caret(editor, "global", 0, 0);
		answer(() -> handler().open(editor, true), dialog -> {
			data(dialog, StyledText.class, "action.field", "Code").setText("write 1;\nx <- ;\n");
			press(dialog, "Validate");
			// find must locate a text widget whose message starts with that body line.
			find(dialog, Text.class, t -> t.getText().trim().startsWith("Code line 2: "));
			press(dialog, "Cancel");
		});
		// Cancel after Validate must leave the model untouched.
		assertEquals(model, editor.getDocument().get());
	}
}
