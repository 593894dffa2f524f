package gaml.compiler.ui.editor.toolbar;

import static gaml.compiler.ui.EditorFixture.open;
import static gaml.compiler.ui.EditorFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gama.api.GAMA;
import gama.ui.shared.controls.FlatButton;
import gama.ui.shared.views.toolbar.GamaToolbar2;

import gaml.compiler.ui.EditorFixture;
import gaml.compiler.ui.editor.GamlEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/** The experiment toolbar of the editor, rebuilt after each validation. */
class ExperimentToolbarTest {

	private static List<String> buttons(final GamlEditor editor) {
		final GamaToolbar2 bar = EditorFixture.find(EditorFixture.window().getShell(), GamaToolbar2.class, b -> true);
		return Arrays.stream(bar.getToolbar(SWT.LEFT).getItems())
				.map(item -> ((FlatButton) item.getControl()).getText()).toList();
	}

	@Test
	void showsOneButtonPerExperimentAndLaunchesOnClick() {
		final GamlEditor editor = open("toolbar.gaml", """
				model toolbar
				global { int n <- 1; }
				experiment first type: gui {}
				experiment second type: batch until: cycle > 2 {}
				""");
		waitUntil(() -> buttons(editor).equals(List.of("first", "second")));
		final List<String> launched = new ArrayList<>();
		GAMA.getGui().getModelsManager().setRunner((file, experiment) -> launched.add(file.getName() + ":" + experiment));
		final GamaToolbar2 bar = EditorFixture.find(EditorFixture.window().getShell(), GamaToolbar2.class, b -> true);
		bar.getToolbar(SWT.LEFT).getItems()[1].getControl().notifyListeners(SWT.MouseUp, new Event());
		assertEquals(List.of("toolbar.gaml:second"), launched);
	}

	@Test
	void showsTheErrorStatusOfABrokenModel() {
		final GamlEditor editor = open("broken.gaml", """
				model broken
				global { int n <- ; }
				experiment first type: gui {}
				""");
		waitUntil(() -> buttons(editor).equals(List.of("Errors detected")));
	}
}
