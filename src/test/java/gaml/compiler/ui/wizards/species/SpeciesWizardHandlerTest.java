/*
 * Runs the Model menu commands through the editor window on an open model, fills the species,
 * grid, class or model form as a user would, and checks the document text the form writes or the
 * error it shows. Creation commands append a declaration, and EDIT_DECLARATION edits the one at
 * the caret, the global included. Fields are found under "species.field" by name, and attributes
 * under "species.attribute.field" by slot number. Each test ends by comparing the whole document.
 */
package gaml.compiler.ui.wizards.species;

import static gaml.compiler.ui.EditorFixture.answer;
import static gaml.compiler.ui.EditorFixture.caret;
import static gaml.compiler.ui.EditorFixture.data;
import static gaml.compiler.ui.EditorFixture.find;
import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.press;
import static gaml.compiler.ui.EditorFixture.shows;
import static gaml.compiler.ui.EditorFixture.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.application.EditorWindow;

import gaml.compiler.ui.editor.GamlEditor;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 5: the Model menu's commands, run through SpeciesWizardHandler.execute on the open model, with the species,
 * grid, class and model forms (SpeciesWizard, AttributeTable) filled as a user does, and what they write or refuse.
 */
class SpeciesWizardHandlerTest {

	/**
	 * Executes the command from the active window and passes the form's shell to the user
	 * callback.
	 */
	private static void run(final String command, final Consumer<Shell> user) {
		answer(() -> window().execute(command), user);
	}

	private static Text text(final Shell form, final String field) {
		return data(form, Text.class, "species.field", field);
	}

	/**
	 * Attribute slots by index: 0 is the name, 2 the initial value and 5 a field shown for new
	 * attributes.
	 */
	private static Text attribute(final Shell form, final int slot) {
		return data(form, Text.class, "species.attribute.field", slot);
	}

	private static String error(final Shell form) {
		return ((TitleAreaDialog) form.getData()).getErrorMessage();
	}

	@Test
	void createsASpecies() {
		final GamlEditor editor = open("species.gaml", """
				model species

				species animal {
					float energy <- 1.0;
				}
				""");
		run(EditorWindow.CREATE_SPECIES, form -> {
			text(form, "Name").setText("ant");
			final Combo parent = data(form, Combo.class, "species.field", "Parent");
			parent.select(Arrays.asList(parent.getItems()).indexOf("animal"));
			// select does not fire Selection, so the event is sent by hand and the form can pick
			// up the chosen parent and its inherited attributes.
			parent.notifyListeners(SWT.Selection, new Event());
			// Skills are check items in the menu of the Skills button; checking moving
			// programmatically also needs its Selection event.
			final MenuItem moving = Arrays.stream(data(form, Button.class, "species.field", "Skills").getMenu().getItems())
					.filter(item -> "moving".equals(item.getText())).findFirst().orElseThrow();
			moving.setSelection(true);
			moving.notifyListeners(SWT.Selection, new Event());
			// The table lists the attribute energy inherited from animal; its row is picked by
			// name, not by position.
			final Table table = find(form, Table.class, t -> true);
			table.setSelection(Arrays.stream(table.getItems()).map(i -> i.getText(0)).toList().indexOf("energy"));
			table.notifyListeners(SWT.Selection, new Event());
			// Redefine copies the inherited attribute into the new species with its value, 1.0, in
			// slot 2.
			press(form, "Redefine");
			assertEquals("1.0", attribute(form, 2).getText());
			press(form, "Add...");
			assertTrue(shows(attribute(form, 5)));
			attribute(form, 0).setText("age");
			attribute(form, 2).setText("3");
			press(form, "Create");
		});
		// skills is written before parent, the redefined energy uses init:, and the new attribute
		// keeps the default float type.
		assertEquals("""
				model species

				species animal {
					float energy <- 1.0;
				}

				species ant skills: [moving] parent: animal {
					float energy init: 1.0;
					float age init: 3;
				}
				""", editor.getDocument().get());
	}

	@Test
	void createsAGridAndAClass() {
		final GamlEditor editor = open("grid.gaml", "model grid\n");
		run(EditorWindow.CREATE_GRID, form -> {
			text(form, "Name").setText("cell");
			// A width of 0 is reported as soon as it is typed.
			text(form, "Width").setText("0");
			assertEquals("Grid width must be positive.", error(form));
			text(form, "Width").setText("20");
			press(form, "Create");
		});
		run(EditorWindow.CREATE_CLASS, form -> {
			text(form, "Name").setText("thing");
			press(form, "Create");
		});
		// The grid gets its width of 20, a default height of 100 and use_individual_shapes: false,
		// and the class follows after a blank line.
		assertEquals("""
				model grid

				grid cell width: 20 height: 100 use_individual_shapes: false {
				}

				class thing {
				}
				""", editor.getDocument().get());
	}

	@Test
	void editsTheSpeciesAtTheCaret() {
		final GamlEditor editor = open("edit.gaml", """
				model edit

				species animal {}

				species ant parent: animal frequency: 2 {
					int age <- 3;
				}
				""");
		// The caret sits on "species ant", whose facets fill the form.
		caret(editor, "ant", 0, 0);
		run(EditorWindow.EDIT_DECLARATION, form -> {
			assertEquals("2", text(form, "Frequency").getText());
			text(form, "Name").setText("bee");
			text(form, "Frequency").setText("5");
			// Virtual adds virtual: true after the existing facets, while the name and frequency
			// are patched in place.
			press(form, "Virtual");
			press(form, "Apply");
		});
		assertEquals("""
				model edit

				species animal {}

				species bee parent: animal frequency: 5 virtual: true {
					int age <- 3;
				}
				""", editor.getDocument().get());
	}

	@Test
	void editsTheGlobalAndTheDocumentation() {
		final GamlEditor editor = open("global.gaml", """
				// licence
				model world

				global frequency: 2 {
					int n <- 1;
				}
				""");
		// The caret on global opens the model form, which edits the header and the documentation.
		caret(editor, "global", 0, 0);
		run(EditorWindow.EDIT_DECLARATION, form -> {
			assertEquals("2", text(form, "Frequency").getText());
			text(form, "Model name").setText("planet");
			text(form, "Author").setText("Ann");
			text(form, "Documentation").setText("About planets");
			press(form, "Apply");
		});
		// The documentation comment goes after the licence line and before the model statement,
		// which is renamed; \s keeps the trailing space of the empty Tags line.
		assertEquals("""
				// licence
				/**
				* Name: planet
				* About planets
				* Author: Ann
				* Tags:\s
				*/

				model planet

				global frequency: 2 {
					int n <- 1;
				}
				""", editor.getDocument().get());
	}

	@Test
	void formReportsWhatItCannotApply() {
		final String model = "model messages\n\nspecies animal {}\n";
		final GamlEditor editor = open("messages.gaml", model);
		run(EditorWindow.CREATE_SPECIES, form -> {
			text(form, "Name").setText("");
			// An empty name is reported at once, and Create stays disabled while the message is
			// shown.
			assertEquals("Species name must be a GAML identifier.", error(form));
			assertFalse(find(form, Button.class, b -> "Create".equals(b.getText())).isEnabled());
			text(form, "Name").setText("animal");
			press(form, "Validate");
			// The duplicate-name check runs on Validate.
			assertEquals("A species, grid or class named 'animal' already exists in this scope.", error(form));
			text(form, "Name").setText("ant");
			press(form, "Add...");
			attribute(form, 0).setText("");
			// The variable name check appends the offending name, which is empty here.
			assertEquals("Invalid variable name: ", error(form));
			attribute(form, 0).setText("size");
			// The document is changed behind the open form, so Create refuses to write and asks
			// for the form to be reopened.
			editor.getDocument().set(model + "// typed meanwhile\n");
			press(form, "Create");
			assertEquals("The document changed. Cancel and reopen the species form.", error(form));
			press(form, "Cancel");
		});
		// Only the text typed meanwhile is in the document; the refused form added nothing.
		assertEquals(model + "// typed meanwhile\n", editor.getDocument().get());
	}
}
