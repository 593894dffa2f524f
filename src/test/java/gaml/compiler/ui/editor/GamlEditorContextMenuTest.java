/*
 * Tests the context menu in two ways. The first opens a real editor through the fixture and reads
 * the labels of the SWT menu. The second builds a bare MenuManager from hand-made items and calls
 * addEditorActions and finish directly, checking the ids that remain and their order. Together
 * they fix both the labels a user sees and the regrouping rules that finish applies.
 */
package gaml.compiler.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gaml.compiler.ui.EditorFixture;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/** The editor's context menu: the entries added by the plug-in and their order. */
class GamlEditorContextMenuTest {

	@Test
	void rightClickShowsTheReferenceSearchAfterPasteTheFormsAndPreferencesLast() {
		EditorFixture.open("menu.gaml", "model menu\nglobal {\n\tint n <- 1;\n}\n");
		final StyledText text = EditorFixture.find(EditorFixture.window().getShell(), StyledText.class, t -> true);
		final Menu menu = text.getMenu();
		// Firing Show makes the menu manager fill the menu, which runs
		// editorContextMenuAboutToShow on the open editor. The test then reads the resulting
		// items.
		menu.notifyListeners(SWT.Show, new Event());
		// Separators show up as empty strings. Ampersands are removed so that mnemonics do not
		// affect the comparison.
		final List<String> labels = Arrays.stream(menu.getItems()).map(MenuItem::getText)
				.map(s -> s.replace("&", "")).toList();
		assertEquals(List.of("Undo", "Redo", "", "Cut", "Copy", "Paste", "", "Search in GAML Reference", "",
				"Select All", "", "Create Action...", "Edit Action...", "Create Reflex...", "Edit Reflex...",
				"Create Display...", "Edit Display...", "Create Experiment...", "Edit Experiment...", "",
				"Preferences..."), labels);
	}

	/**
	 * An item that has only an id and a label, enough for finish to recognise it by id without an
	 * editor.
	 */
	private static ActionContributionItem item(final String id, final String label) {
		final Action action = new Action(label) {};
		action.setId(id);
		return new ActionContributionItem(action);
	}

	private static List<String> ids(final MenuManager manager) {
		return Arrays.stream(manager.getItems()).map(IContributionItem::getId).toList();
	}

	/**
	 * The manager starts with a preferences entry first, Find References before paste, two launch
	 * submenus, and a trailing "other" separator. This layout lets the test show what finish
	 * moves, drops and adds.
	 */
	@Test
	void finishHidesLaunchMenusGroupsReferencesAfterPasteAndKeepsOnePreferencesEntryLast() {
		final MenuManager manager = new MenuManager();
		final MenuManager runAs = new MenuManager("R&un As", "run.as");
		manager.add(item("__PREFS__.ContextAction", "Preferences"));
		manager.add(item("org.eclipse.xtext.ui.editor.FindReferences", "Find References"));
		manager.add(runAs);
		manager.add(new MenuManager("Debug As", "org.eclipse.debug.ui.contextualLaunch.debug.submenu"));
		manager.add(item("paste", "&Paste\tCtrl+V"));
		manager.add(new Separator("other"));
		GamlEditorContextMenu.addEditorActions(manager, () -> {}, () -> {}, null, null);
		GamlEditorContextMenu.finish(manager, null);
		// A second pass (the menu shown again) must not stack the groups.
		GamlEditorContextMenu.finish(manager, null);
		// In the expected ids, both launch submenus and the "__PREFS__" entry are gone. Find
		// References and the search entry now sit after paste, between the two reference markers.
		// "other" stays in place, and the GAML preferences pair comes last, once, despite the two
		// passes.
		assertEquals(Arrays.asList("paste", "gaml.references.start", "org.eclipse.xtext.ui.editor.FindReferences",
				GamlEditorContextMenu.SEARCH_REFERENCE, "gaml.references.end", "other", "gaml.preferences",
				GamlEditorContextMenu.PREFERENCES), ids(manager));
		// finish also renames Find References, so its label no longer reads as a plain find.
		assertEquals("References in other models",
				((ActionContributionItem) manager.find("org.eclipse.xtext.ui.editor.FindReferences")).getAction()
						.getText());
	}
}
