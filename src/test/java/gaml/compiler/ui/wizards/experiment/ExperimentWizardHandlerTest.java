/*
 * Drives the experiment form through its handler against a model opened in an editor, filling its
 * widgets the way a user would. Each test then checks either the exact text the form wrote into
 * the editor's document or the error it shows. Widgets are reached by keys stored under
 * ExperimentWizard.FIELD or under the shared attribute keys, never by layout. open(editor, true)
 * appends a new experiment after the model, and open(editor, false) edits the experiment at the
 * caret. Each test ends by comparing the whole document, so any stray edit fails it.
 */
package gaml.compiler.ui.wizards.experiment;

import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.caret;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static gaml.compiler.ui.EditorFixture.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.editor.internal.EditorActivator;

import gaml.compiler.ui.editor.GamlEditor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Job 9: the experiment form, opened by the handler of the editor's context menu. */
class ExperimentWizardHandlerTest {

	/**
	 * One experiment holding two attributes, a parameter, an init block and one monitor, so that
	 * each kind can be changed or removed and the expected text can be derived from MODEL with
	 * replace calls.
	 */
	private static final String MODEL = """
			model m
			global {
				int n <- 1;
			}
			experiment main type: gui {
				float speed <- 1.5 min: 0.0 max: 10.0;
				string label <- "ants";
				parameter "Count" var: n;
				init {
					write n;
				}
				output {
					monitor "Cycle" value: cycle;
				}
			}
			""";

	/**
	 * Looked up from the injector registered for the GAML language so the handler gets its
	 * injected services; it is fetched on each call rather than kept in a field.
	 */
	private static ExperimentWizardHandler handler() {
		return EditorActivator.getInstance().getInjector("gaml.compiler.Gaml").getInstance(ExperimentWizardHandler.class);
	}

	/**
	 * Finds a form widget by the key it was stored under in ExperimentWizard.FIELD, so the tests
	 * don't depend on labels or layout.
	 */
	private static <T extends Control> T field(final Shell form, final Class<T> type, final String key) {
		return data(form, type, ExperimentWizard.FIELD, key);
	}

	/**
	 * Fires the button's Selection listeners directly, which runs the same code a real click
	 * would.
	 */
	private static void click(final Shell form, final String key) {
		field(form, Button.class, key).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The shell's data holds the TitleAreaDialog, whose title area carries the message currently
	 * shown; it is null when there is none.
	 */
	private static String error(final Shell form) {
		return ((TitleAreaDialog) form.getData()).getErrorMessage();
	}

	@Test
	void createsABatchExperimentWithAParameterAMonitorAndAnInit() {
		final GamlEditor editor = open("experiment_create.gaml", MODEL);
		answer(() -> handler().open(editor, true), form -> {
			field(form, Text.class, "Name").setText("explore");
			final Combo type = field(form, Combo.class, "Type");
			// Index 1 is the batch type, as the expected text shows; select does not fire
			// Selection, so the event is sent by hand and the form can react to the new type.
			type.select(1);
			type.notifyListeners(SWT.Selection, new Event());
			// The parameter button becomes visible only once the type is batch.
			assertTrue(shows(field(form, Button.class, "AddParameter")));
			field(form, TabFolder.class, "Tabs").setSelection(1);
			press(form, "Add...");
			// A freshly added attribute shows its slot 5 field; the editing test shows that this
			// field is hidden for an existing attribute.
			assertTrue(shows(data(form, Text.class, "species.attribute.field", 5)));
			field(form, Text.class, "facet:until").setText("cycle > 10");
			click(form, "AddParameter");
			field(form, Text.class, "param:min").setText("1");
			click(form, "AddMonitor");
			field(form, StyledText.class, "Init").setText("write n;");
			press(form, "Create");
		});
		// The new experiment follows the model after a blank line: the added attribute defaults to
		// float my_attribute with no value, the parameter and monitor get numbered titles, and the
		// one-line init stays inside braces on one line.
		assertEquals(MODEL + """

				experiment explore type: batch until: cycle > 10 {
					float my_attribute;
					parameter "Parameter 1" var: n min: 1;
					init {write n;}
					output {
						monitor "Monitor 1" value: cycle;
					}
				}
				""", editor.getDocument().get());
	}

	@Test
	void editsTheExperimentAtTheCaret() {
		final GamlEditor editor = open("experiment_edit.gaml", MODEL);
		// With the caret at the start of "experiment main", canEdit is true and open(editor,
		// false) loads that experiment.
		caret(editor, "experiment main", 0, 0);
		assertTrue(handler().canEdit(editor));
		answer(() -> handler().open(editor, false), form -> {
			final Table attributes = find(form, Table.class, t -> t.getData("species.attributes") != null);
			assertEquals(List.of("speed", "label"),
					Arrays.stream(attributes.getItems()).map(i -> i.getText(0)).toList());
			assertTrue(shows(data(form, Text.class, "species.attribute.field", 5)));
			// Selecting label, the second row, hides slot 5 because it belongs to an existing
			// attribute; Remove then deletes label, and slot 2 edits the value of speed, the row
			// left over, from 1.5 to 2.5.
			attributes.setSelection(1);
			attributes.notifyListeners(SWT.Selection, new Event());
			assertFalse(data(form, Text.class, "species.attribute.field", 5).isVisible());
			press(form, "Remove");
			data(form, Text.class, "species.attribute.field", 2).setText("2.5");
			field(form, Text.class, "param:title").setText("Number");
			field(form, Table.class, "Monitors").setSelection(0);
			click(form, "RemoveMonitor");
			// The leading newline and tabs reproduce the block layout, so only "write n;" changes
			// in the document.
			field(form, StyledText.class, "Init").setText("\n\t\twrite n + 1;\n\t");
			press(form, "Apply");
		});
		// Each edit patches only its own span, and everything else in MODEL comes back byte for
		// byte.
		assertEquals(MODEL.replace("\"Count\"", "\"Number\"").replace("1.5", "2.5")
				.replace("\tstring label <- \"ants\";\n", "").replace("write n;", "write n + 1;")
				.replace("\t\tmonitor \"Cycle\" value: cycle;\n", ""), editor.getDocument().get());
	}

	@Test
	void reportsTheErrorsOfTheExperimentFormButNotThoseTheModelHadBefore() {
		// The unresolved import gives the model an error before the form opens, and experiment
		// other gives a name to collide with; only the form's own errors may be reported.
		final String model = MODEL.replace("model m\n", "model m\nimport \"missing.gaml\"\n") + "experiment other {}\n";
		final GamlEditor editor = open("experiment_errors.gaml", model);
		caret(editor, "experiment main", 0, 0);
		answer(() -> handler().open(editor, false), form -> {
			final Text name = field(form, Text.class, "Name");
			// A blank name is reported as soon as it is typed, without pressing Validate.
			name.setText(" ");
			assertEquals("Experiment name is required.", error(form));
			name.setText("other");
			press(form, "Validate");
			// The duplicate-name check runs only on Validate; it finds the second experiment,
			// named other.
			assertEquals("An experiment named 'other' already exists.", error(form));
			name.setText("main");
			final StyledText init = field(form, StyledText.class, "Init");
			init.setText("\n\t\twrite (n;\n\t");
			press(form, "Apply");
			assertTrue(error(form).startsWith("Init: Code line 2: "), error(form));
			init.setText("\n\t\twrite n + 1;\n\t");
			press(form, "Apply");
		});
		// Applying fails while the init is invalid and succeeds once it is fixed, so the only
		// change is in the init; the import and experiment other are kept.
		assertEquals(model.replace("write n;", "write n + 1;"), editor.getDocument().get());
	}
}
