/*
 * Tests the experiment toolbar through real editors. Each test opens a model, waits for validation
 * to rebuild the left side of the GamaToolbar2 in the editor header, and reads the FlatButton
 * texts. Launches are observed by replacing the runner of the models manager with one that records
 * "file:experiment".
 */
package gaml.compiler.ui.editor.toolbar;

import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gama.api.GAMA;
import gama.api.utils.prefs.GamaPreferences;
import gama.ui.shared.controls.FlatButton;
import gama.ui.shared.views.toolbar.GamaToolbar2;

import gaml.compiler.ui.EditorFixture;
import gaml.compiler.ui.editor.GamlEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/** The experiment toolbar of the editor, rebuilt after each validation. */
class ExperimentToolbarTest {

	/**
	 * The first toolbar in the window. The fixture keeps only one editor open, so this is that
	 * editor's toolbar.
	 */
	private static GamaToolbar2 bar() {
		return EditorFixture.find(EditorFixture.window().getShell(), GamaToolbar2.class, b -> true);
	}

	/**
	 * Each left toolbar item holds a FlatButton, whose text is an experiment name or a status.
	 */
	private static List<String> buttons() {
		return Arrays.stream(bar().getToolbar(SWT.LEFT).getItems())
				.map(item -> ((FlatButton) item.getControl()).getText()).toList();
	}

	@Test
	void showsOneButtonPerExperimentAndLaunchesOnClick() {
		open("toolbar.gaml", """
				model toolbar
				global { int n <- 1; }
				experiment first type: gui {}
				experiment second type: batch until: cycle > 2 {}
				""");
		waitUntil(() -> buttons().equals(List.of("first", "second")));
		final List<String> launched = new ArrayList<>();
		// Records launches instead of running a model.
		GAMA.getGui().getModelsManager().setRunner((file, experiment) -> launched.add(file.getName() + ":" + experiment));
		// A FlatButton reacts to MouseUp, so the event goes to the second button and should launch
		// "second".
		bar().getToolbar(SWT.LEFT).getItems()[1].getControl().notifyListeners(SWT.MouseUp, new Event());
		assertEquals(List.of("toolbar.gaml:second"), launched);
		// The preference turns the buttons into one menu, whose entries launch too.
		try {
			GamaPreferences.Modeling.EDITOR_EXPERIMENT_MENU.setValue(true);
			waitUntil(() -> buttons().equals(List.of("Run Experiment...")));
			// The single "Run Experiment..." button carries a menu whose first entry is the
			// "first" experiment.
			final MenuItem first = ((FlatButton) bar().getToolbar(SWT.LEFT).getItems()[0].getControl()).getMenu()
					.getItems()[0];
			first.notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("toolbar.gaml:second", "toolbar.gaml:first"), launched);
		} finally {
			// Restoring the preference in finally keeps later tests on the button layout. The wait
			// that follows checks the rebuild back to buttons.
			GamaPreferences.Modeling.EDITOR_EXPERIMENT_MENU.setValue(false);
		}
		waitUntil(() -> buttons().equals(List.of("first", "second")));
	}

	@Test
	void showsTheErrorStatusOfABrokenModelOrImportUntilItIsFixed() {
		open("broken.gaml", """
				model broken
				global { int n <- ; }
				experiment first type: gui {}
				""");
		// The model's own error takes the place of the experiment buttons.
		waitUntil(() -> buttons().equals(List.of("Errors detected")));
		// lib.gaml is broken before main.gaml opens, while main.gaml is valid on its own, so only
		// the imported status can apply.
		EditorFixture.write("lib.gaml", "model lib\nglobal { int m <- ; }\n");
		final GamlEditor editor = open("main.gaml", """
				model main
				import "lib.gaml"
				experiment first type: gui {}
				""");
		waitUntil(() -> buttons().equals(List.of("Errors in imported files")));
		EditorFixture.write("lib.gaml", "model lib\nglobal { int m <- 3; }\n");
		// Changing the document makes main.gaml validate again, this time against the fixed
		// lib.gaml.
		editor.getDocument().set(editor.getDocument().get() + " ");
		waitUntil(() -> buttons().equals(List.of("first")));
	}
}
