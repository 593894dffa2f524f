/*
 * Drives the display dialog and its nested layer dialog through DisplayWizardHandler in a live
 * GamlEditor. Each test sets the caret, checks canCreate or canEdit, and opens the form inside
 * answer. A nested layer dialog is handled by a further answer wrapped around the button that
 * opens it. Fields are found by data keys under DisplayWizard.FIELD or LayerWizard.FIELD. The
 * result is checked as the document text once the form closes.
 */
package gaml.compiler.ui.wizards.display;

import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.caret;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static gaml.compiler.ui.EditorFixture.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.editor.internal.EditorActivator;

import gaml.compiler.ui.editor.GamlEditor;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Job 8: the display form and its layer forms, opened by the handler of the editor's context menu. */
class DisplayWizardHandlerTest {

	/**
	 * The chart line ends with a comment, which the edit test expects to stay unchanged.
	 */
	private static final String MODEL = """
			model m
			species ant {
				aspect base { draw circle(1); }
			}
			experiment main type: gui {
				output {
					display map type: java2D {
						species ant;
						graphics "title" { draw "Hello" color: #red; }
						chart "c" { data "d" value: 1; } // kept
					}
					display other {}
				}
			}
			""";

	private static DisplayWizardHandler handler() {
		return EditorActivator.getInstance().getInjector("gaml.compiler.Gaml").getInstance(DisplayWizardHandler.class);
	}

	/**
	 * The shell's data holds its TitleAreaDialog, whose error message is the form's current
	 * message.
	 */
	private static String error(final Shell form) {
		return ((TitleAreaDialog) form.getData()).getErrorMessage();
	}

	/**
	 * Selecting a List item in code sends no event, so the Selection listener is notified by hand
	 * for the form to see the new selection.
	 */
	private static void selectLayer(final Shell form, final int index) {
		final List layers = data(form, List.class, DisplayWizard.FIELD, "Layers");
		layers.setSelection(index);
		layers.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void createsADisplayWithASpeciesLayer() {
		final GamlEditor editor = open("display_create.gaml", """
				model m
				species ant {
					aspect base { draw circle(1); }
				}
				experiment main type: gui {
					output {
					}
				}
				""");
		caret(editor, "output", 0, 0);
		// A caret on the output line allows creating a display there.
		assertTrue(handler().canCreate(editor));
		answer(() -> handler().open(editor, true), form -> {
			assertTrue(shows(find(form, Button.class, b -> b.getText().equals("Create"))));
			data(form, Text.class, DisplayWizard.FIELD, "Name").setText("map");
			// Add opens a layer dialog, and the inner answer fills and confirms it before the
			// outer form goes on.
			answer(() -> press(form, "Add"), layer -> {
				data(layer, Combo.class, LayerWizard.FIELD, "Expression").setText("ant");
				data(layer, Combo.class, LayerWizard.FIELD, "facet:aspect").setText("base");
				press(layer, "Create");
			});
			press(form, "Create");
		});
		// The new display gets 'type: java2D axes: true' though neither was set, and the species
		// layer gets the chosen aspect.
		assertEquals("""
				model m
				species ant {
					aspect base { draw circle(1); }
				}
				experiment main type: gui {
					output {
						display map type: java2D axes: true {
							species ant aspect: base;
						}
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void editsTheDisplayAtTheCaretAndItsTextLayerKeepingTheChart() {
		final GamlEditor editor = open("display_edit.gaml", MODEL);
		caret(editor, "display map", 3, 0);
		assertTrue(handler().canEdit(editor));
		answer(() -> handler().open(editor, false), form -> {
			data(form, Text.class, DisplayWizard.FIELD, "Name").setText("world");
			// Index 1 is the graphics layer, edited through its own dialog; only its drawn text
			// changes.
			selectLayer(form, 1);
			answer(() -> press(form, "Edit"), layer -> {
				data(layer, Combo.class, LayerWizard.FIELD, "Expression").setText("\"Bye\"");
				press(layer, "Apply");
			});
			selectLayer(form, 0);
			// Moving the species layer down swaps it with the graphics layer.
			press(form, "Move down");
			press(form, "Apply");
		});
		// Only the name and the two swapped layer lines differ, and the chart with its comment
		// stays as it was.
		assertEquals(MODEL.replace("display map", "display world").replace(
				"species ant;\n\t\t\tgraphics \"title\" { draw \"Hello\" color: #red; }",
				"graphics \"title\" { draw \"Bye\" color: #red; }\n\t\t\tspecies ant;"), editor.getDocument().get());
	}

	@Test
	void reportsTheErrorsOfTheDisplayFormButNotThoseTheModelHadBefore() {
		// Importing a file that does not exist gives the model an error before any edit, and the
		// form must not report it as its own.
		final String model = MODEL.replace("model m\n", "model m\nimport \"missing.gaml\"\n");
		final GamlEditor editor = open("display_errors.gaml", model);
		caret(editor, "display map", 3, 0);
		answer(() -> handler().open(editor, false), form -> {
			final Text name = data(form, Text.class, DisplayWizard.FIELD, "Name");
			name.setText("");
			// An empty name is reported as soon as the text changes, and Apply is disabled.
			assertEquals("Display name is required.", error(form));
			assertFalse(find(form, Button.class, b -> b.getText().equals("Apply")).isEnabled());
			name.setText("other");
			press(form, "Validate");
			// The clash with the other display is reported after Validate.
			assertEquals("A display named other already exists in this owner.", error(form));
			name.setText("map");
			final Combo title = data(form, Combo.class, DisplayWizard.FIELD, "display:title");
			title.setText("1 +");
			// The incomplete expression '1 +' keeps the form open with an error message.
			press(form, "Apply");
			assertNotNull(error(form));
			title.setText("\"Map\"");
			selectLayer(form, 0);
			answer(() -> press(form, "Edit"), layer -> {
				data(layer, Combo.class, LayerWizard.FIELD, "facet:aspect").setText("base");
				press(layer, "Apply");
			});
			press(form, "Apply");
		});
		// Only the title facet and the aspect are added, and the import line stays.
		assertEquals(model.replace("java2D {", "java2D title: \"Map\" {").replace("species ant;", "species ant aspect: base;"),
				editor.getDocument().get());
	}
}
