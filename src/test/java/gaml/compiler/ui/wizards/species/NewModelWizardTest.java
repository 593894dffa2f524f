/*
 * Opens a seed model in its own folder, runs File > New model from the editor window, fills the
 * pages and presses Finish. It then checks the full path and text of the file the wizard opens, or
 * the location errors shown on the Model tab. Fields are found under the "species.field" key, or
 * by position on the experiment tab. Each test uses a separate folder, so files created by one
 * test cannot collide with another.
 */
package gaml.compiler.ui.wizards.species;

import static gaml.compiler.ui.EditorFixture.all;
import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static gaml.compiler.ui.EditorFixture.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import gaml.compiler.ui.editor.GamlEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: File > New model... (NewModelWizard) creates a model or a standalone experiment next to the open model
 * and opens it; the location checks of the Model tab.
 */
class NewModelWizardTest {

	/**
	 * Wizard text fields are stored under "species.field" with a label-like name as the second
	 * key.
	 */
	private static Text text(final Shell wizard, final String field) {
		return data(wizard, Text.class, "species.field", field);
	}

	private static String error(final Shell wizard) {
		// The shell's data holds the WizardDialog, and the message shown is that of its current
		// page.
		return ((WizardDialog) wizard.getData()).getCurrentPage().getErrorMessage();
	}

	/**
	 * Joins the path of the active editor's file and its text with a newline, so one assertion
	 * covers both where and what was created.
	 */
	private static String opened() {
		final GamlEditor editor = window().activeEditor();
		return editor.getEditorInput().getAdapter(IFile.class).getFullPath() + "\n" + editor.getDocument().get();
	}

	@Test
	void createsAModel() {
		open("wizard-model/seed.gaml", "model seed\n");
		// The created path shows that the wizard's container defaults to the folder of the open
		// seed model.
		answer(window()::newModel, wizard -> {
			text(wizard, "Model name").setText("fresh");
			press(wizard, "Add...");
			// Attribute slot 0 is the name and slot 2 the initial value; the type is left at its
			// default, which the output shows as float written with init:.
			data(wizard, Text.class, "species.attribute.field", 0).setText("rate");
			data(wizard, Text.class, "species.attribute.field", 2).setText("0.5");
			text(wizard, "Author").setText("Ann");
			text(wizard, "Tags").setText("demo");
			text(wizard, "Documentation").setText("A new model");
			press(wizard, "Finish");
		});
		// The file is named after the model, and a gui experiment of the same name with an empty
		// output block is added.
		assertEquals("""
				/tests/wizard-model/fresh.gaml
				/**
				* Name: fresh
				* A new model
				* Author: Ann
				* Tags: demo
				*/

				model fresh

				global {
					float rate init: 0.5;
				}

				experiment fresh type: gui {
					output {
					}
				}
				""", opened());
	}

	@Test
	void createsAStandaloneExperiment() {
		open("wizard-experiment/seed.gaml", "model seed\n");
		answer(window()::newModel, wizard -> {
			final TabFolder tabs = find(wizard, TabFolder.class, t -> true);
			tabs.setSelection(1);
			// Tab 1 is the experiment tab; setSelection does not fire Selection, so the event is
			// sent by hand, and the tab's defaults produce no error.
			tabs.notifyListeners(SWT.Selection, new Event());
			assertNull(error(wizard));
			// The fourth Text on the experiment tab is the author, as the expected header shows.
			all(tabs.getItem(1).getControl(), Text.class, t -> true).get(3).setText("Ann");
			press(wizard, "Headless");
			press(wizard, "Finish");
		});
		// The file name keeps its space while the experiment identifier drops it; \s keeps the
		// trailing spaces of the empty Model, description and Tags lines in the text block.
		assertEquals("""
				/tests/wizard-experiment/New Experiment.gaml
				/**
				* Name: NewExperiment
				*\s
				* Model:\s
				* Author: Ann
				* Tags:\s
				*/

				experiment NewExperiment  type: headless {

				}
				""", opened());
	}

	@Test
	void modelTabRefusesUnusableLocations() {
		open("wizard-location/seed.gaml", "model seed\n");
		answer(window()::newModel, wizard -> {
			final Text container = text(wizard, "Container"), file = text(wizard, "File name");
			// The container is checked in steps: empty, a project that does not exist, a file
			// instead of a folder, and finally a usable folder.
			container.setText("");
			assertEquals("Select the folder that will contain the model.", error(wizard));
			container.setText("/nowhere");
			assertEquals("Project 'nowhere' does not exist.", error(wizard));
			container.setText("/tests/wizard-location/seed.gaml");
			assertEquals("/tests/wizard-location/seed.gaml is not a folder.", error(wizard));
			container.setText("/tests/wizard-location");
			// "seed" has no extension, yet it clashes with seed.gaml, so the name is compared with
			// the extension added.
			file.setText("seed");
			assertEquals("A file with the same name already exists.", error(wizard));
			file.setText("a/b.gaml");
			assertEquals("The file name cannot contain folder separators.", error(wizard));
			// The mnemonic ampersand is part of the button text; Finish stays disabled while an
			// error is shown.
			assertFalse(find(wizard, Button.class, b -> "&Finish".equals(b.getText())).isEnabled());
			text(wizard, "Model name").setText("");
			assertEquals("Model name must be a GAML identifier.", error(wizard));
			// Cancel closes the wizard without creating a file.
			press(wizard, "Cancel");
		});
	}
}
