/*
 * Tidies the GAML editor's context menu and adds its own entries to it. addEditorActions adds a
 * reference-search action and a preferences action under fixed IDs. finish is then run over the
 * filled menu: it drops the launch, source, refactoring and code-action submenus, and places Find
 * References and the reference search in a separated group after Paste. It also keeps one
 * Preferences entry and moves it to the end. Entries are matched by ID or by their cleaned label.
 * update rebuilds the SWT menu after such changes.
 */
package gaml.compiler.ui.editor;

import java.util.Set;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.menus.CommandContributionItem;

/**
 * The Class GamlEditorContextMenu.
 */
@SuppressWarnings ("restriction")
final class GamlEditorContextMenu {
	
	/** The Constant SEARCH_REFERENCE. */
	static final String SEARCH_REFERENCE = "gaml.searchReference";
	
	/** The Constant PREFERENCES. */
	static final String PREFERENCES = "gaml.preferences.action";
	
	/** The Constant REFERENCES_START. */
	private static final String REFERENCES_START = "gaml.references.start";
	
	/** The Constant REFERENCES_END. */
	private static final String REFERENCES_END = "gaml.references.end";
	
	/** The Constant PREFERENCES_GROUP. */
	private static final String PREFERENCES_GROUP = "gaml.preferences";
	
	/** The Constant HIDDEN_IDS. */
	private static final Set<String> HIDDEN_IDS = Set.of(
			"org.eclipse.debug.ui.contextualLaunch.run.submenu",
			"org.eclipse.debug.ui.contextualLaunch.debug.submenu", "org.eclipse.lsp4e.menu.source",
			"org.eclipse.lsp4e.menu.refactorings", "org.eclipse.lsp4e.menu.codeActions",
			"org.eclipse.ui.genericeditor.source.menu");
	
	/** The Constant HIDDEN_LABELS. */
	private static final Set<String> HIDDEN_LABELS = Set.of("Run As", "Debug As", "Source", "Refactorings",
			"Code Actions");

	/**
	 * Instantiates a new gaml editor context menu.
	 */
	private GamlEditorContextMenu() {
		/* Static-only contribution helper. */
	}

	/**
	 * Update.
	 *
	 * @param manager the manager
	 */
	static void update(final MenuManager manager) {
		// Disposing the live SWT items and then calling updateAll(true) makes the manager rebuild
		// the widget menu from its contribution items, submenus included.
		for (final MenuItem item : manager.getMenu().getItems()) {
			item.dispose();
		}
		manager.updateAll(true);
	}

	/**
	 * Adds the editor actions.
	 *
	 * @param manager the manager
	 * @param search the search
	 * @param openPreferences the open preferences
	 * @param searchDescriptor the search descriptor
	 * @param preferencesDescriptor the preferences descriptor
	 */
	static void addEditorActions(final IMenuManager manager, final Runnable search,
			final Runnable openPreferences, final ImageDescriptor searchDescriptor,
			final ImageDescriptor preferencesDescriptor) {
		// Each action only delegates to its Runnable; the IDs set below are what finish uses to
		// find these entries again.
		final org.eclipse.jface.action.Action search_action = new org.eclipse.jface.action.Action(
				"Search in GAML Reference", searchDescriptor) {
			@Override
			public void run() {
				search.run();
			}
		};
		search_action.setId(SEARCH_REFERENCE);
		manager.add(search_action);

		final org.eclipse.jface.action.Action prefs_action =
				new org.eclipse.jface.action.Action("Preferences...", preferencesDescriptor) {
					@Override
					public void run() {
						openPreferences.run();
					}
				};
		prefs_action.setId(PREFERENCES);

		manager.add(prefs_action);
	}

	/**
	 * Finish.
	 *
	 * @param manager the manager
	 * @param preferencesImage the image of the Preferences entry
	 */
	static void finish(final IMenuManager manager, final ImageDescriptor preferencesImage) {
		// Items are collected in one pass. The wrapper `item`, not the unwrapped one, is kept,
		// because that is what the manager holds and can remove or reinsert.
		IContributionItem pasteItem = null;
		IContributionItem findReferences = null;
		IContributionItem searchRef = null;
		IContributionItem preferencesItem = null;
		for (final IContributionItem item : manager.getItems()) {
			final IContributionItem resolved = unwrap(item);
			final String id = resolved.getId();
			final String text = label(resolved);
			// A null ID is looked up as "" because Set.of collections throw NullPointerException
			// on contains(null); submenus are also hidden by label, such as "Run As".
			if (HIDDEN_IDS.contains(id == null ? "" : id)
					|| resolved instanceof MenuManager m && HIDDEN_LABELS.contains(normalizedLabel(m.getMenuText()))) {
				manager.remove(item);
				continue;
			}
			if ("paste".equals(id) || "org.eclipse.ui.edit.paste".equals(id) || "Paste".equals(text)) {
				pasteItem = item;
			} else if ("org.eclipse.xtext.ui.editor.FindReferences".equals(id)
					|| "Find References".equals(text)
					|| "References in other models".equals(text)) {
				findReferences = item;
				// Renaming the action means a later call matches it by its new text, "References
				// in other models".
				if (resolved instanceof ActionContributionItem a) {
					a.getAction().setText("References in other models");
				}
			} else if (SEARCH_REFERENCE.equals(id)) {
				searchRef = item;
			} else if (PREFERENCES.equals(id) || "__PREFS__.ContextAction".equals(id) || "Preferences".equals(text)
					|| "Preferences...".equals(text) || "Preferences\u2026".equals(text)) {
				manager.remove(item);
				// Every Preferences match is removed, and only one is kept to re-add. The first
				// one found wins unless a later one carries PREFERENCES; for example,
				// "__PREFS__.ContextAction" followed by PREFERENCES keeps the latter.
				if (preferencesItem == null || PREFERENCES.equals(id)) {
					preferencesItem = item;
				}
				if (resolved instanceof ActionContributionItem a) {
					a.getAction().setImageDescriptor(preferencesImage);
				}
			}
		}

		// Separators left by an earlier call are removed by ID so repeated calls do not stack
		// them.
		manager.remove(REFERENCES_START);
		manager.remove(REFERENCES_END);
		manager.remove(PREFERENCES_GROUP);
		if (findReferences != null) {
			manager.remove(findReferences);
		}
		if (searchRef != null) {
			manager.remove(searchRef);
		}

		if (findReferences != null || searchRef != null) {
			final Separator references_start = new Separator(REFERENCES_START);
			if (pasteItem != null) {
				// The list is rebuilt rather than using insertAfter, which needs an ID, and the
				// paste entry may have been matched by label alone.
				final IContributionItem[] items = manager.getItems();
				manager.removeAll();
				for (final IContributionItem item : items) {
					manager.add(item);
					if (item == pasteItem) {
						manager.add(references_start);
					}
				}
			} else {
				manager.add(references_start);
			}
			// Each entry is inserted before the end marker, so the group reads Find References,
			// then the reference search.
			manager.insertAfter(REFERENCES_START, new Separator(REFERENCES_END));
			for (final IContributionItem item : new IContributionItem[] { findReferences, searchRef }) {
				if (item != null) {
					manager.insertBefore(REFERENCES_END, item);
				}
			}
		}

		// Re-adding after a fresh separator puts the single kept Preferences entry last in the
		// menu.
		if (preferencesItem != null) {
			manager.remove(preferencesItem);
			manager.add(new Separator(PREFERENCES_GROUP));
			manager.add(preferencesItem);
		}
	}

	/**
	 * Unwrap.
	 *
	 * @param item the item
	 * @return the i contribution item
	 */
	private static IContributionItem unwrap(IContributionItem item) {
		// Loops because wrappers can be nested.
		while (item instanceof SubContributionItem s) {
			item = s.getInnerItem();
		}
		return item;
	}

	/**
	 * Label.
	 *
	 * @param item the item
	 * @return the string
	 */
	private static String label(final IContributionItem item) {
		if (item instanceof ActionContributionItem a) {
			return normalizedLabel(a.getAction().getText());
		}
		if (item instanceof CommandContributionItem c) {
			// The Find References command gets a fixed label whatever its displayed text, so
			// finish can match it.
			if (c.getCommand() != null && "org.eclipse.xtext.ui.editor.FindReferences".equals(c.getCommand().getId())) {
				return "Find References";
			}
			return normalizedLabel(c.getData().label);
		}
		return "";
	}

	/**
	 * Normalized label.
	 *
	 * @param s the s
	 * @return the string
	 */
	private static String normalizedLabel(final String s) {
		if (s == null) {
			return "";
		}
		// Drops accelerator text after a tab and mnemonic ampersands, then trims; for example
		// "&Paste\tCtrl+V" becomes "Paste".
		return s.split("\t", 2)[0].replace("&", "").strip();
	}
}
