// Plain stand-in for the host platform's entry point: the GUI (whose models manager opens a model file
// in the editor the host program registered and reports the experiments it is asked to run, whose reference
// search reports the word searched, and whose preferences are a dialog of check boxes) and the workspace manager
// (the real Eclipse workspace).
package gama.api;

import gama.api.utils.prefs.GamaPreferences;
import gama.api.utils.prefs.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Access to the services of the host platform.
 */
public final class GAMA {

	/** Opens model files. */
	public static final class ModelsManager {

		private volatile Consumer<IFile> editor = file -> {};

		/** Simulations are not run here: an experiment asked for is only reported. */
		private volatile BiConsumer<IFile, String> runner = (file, experiment) -> System.out
				.println("Running experiment '" + experiment + "' of " + file.getFullPath());

		private ModelsManager() {}

		/**
		 * Opens the file in the editor the host program registered; does nothing when none is registered.
		 *
		 * @param file
		 *            a model file
		 */
		public void editModel(final IFile file) {
			editor.accept(file);
		}

		/**
		 * Registers how the host program opens a model file.
		 *
		 * @param opener
		 *            what opens a file in the program's editor window, or null for nothing
		 */
		public void setEditor(final Consumer<IFile> opener) {
			editor = opener == null ? file -> {} : opener;
		}

		/**
		 * Runs an experiment of a model; this stand-in reports it through the runner (by default on the standard
		 * output).
		 *
		 * @param file
		 *            the model file
		 * @param experiment
		 *            the name of the experiment
		 */
		public void runModel(final IFile file, final String experiment) {
			runner.accept(file, experiment);
		}

		/**
		 * Replaces what runModel does.
		 *
		 * @param run
		 *            what receives the model file and the experiment name
		 */
		public void setRunner(final BiConsumer<IFile, String> run) {
			runner = run;
		}
	}

	/** The user interface of the host. */
	public static final class Gui {

		private final ModelsManager modelsManager = new ModelsManager();

		private Gui() {}

		/** @return the manager that opens model files */
		public ModelsManager getModelsManager() { return modelsManager; }

		/**
		 * Searches the GAML reference; this program has no reference, so the search is only reported.
		 *
		 * @param word
		 *            the word searched
		 */
		public void searchReference(final String word) {
			MessageDialog.openInformation(shell(), "GAML Reference",
					"The GAML reference is not part of this program. Searched for: '" + word + "'.");
		}

		/** Opens the preferences: one check box per boolean preference, set when OK is pressed. */
		public void openPreferences() {
			final List<Button> boxes = new ArrayList<>();
			final Dialog dialog = new Dialog(shell()) {
				@Override
				protected void configureShell(final Shell newShell) {
					super.configureShell(newShell);
					newShell.setText("Preferences");
				}

				@Override
				protected Control createDialogArea(final Composite parent) {
					final Composite area = (Composite) super.createDialogArea(parent);
					for (final Preference<Boolean> preference : GamaPreferences.getBooleanPreferences()) {
						final Button box = new Button(area, SWT.CHECK);
						box.setText(preference.getTitle());
						box.setSelection(preference.getValue());
						box.setData(preference);
						boxes.add(box);
					}
					return area;
				}

				@SuppressWarnings ("unchecked")
				@Override
				protected void okPressed() {
					for (final Button box : boxes) { ((Preference<Boolean>) box.getData()).setValue(box.getSelection()); }
					super.okPressed();
				}
			};
			dialog.open();
		}

		private static Shell shell() {
			return Display.getDefault().getActiveShell();
		}
	}

	/** The workspace of the host: the one of the embedded platform. */
	public static final class WorkspaceManager {

		private WorkspaceManager() {}

		/** @return the root of the workspace */
		public IWorkspaceRoot getRoot() { return ResourcesPlugin.getWorkspace().getRoot(); }
	}

	private static final Gui GUI = new Gui();
	private static final WorkspaceManager WORKSPACE = new WorkspaceManager();

	private GAMA() {}

	/** @return the user interface */
	public static Gui getGui() {
		return GUI;
	}

	/** @return the workspace manager */
	public static WorkspaceManager getWorkspaceManager() {
		return WORKSPACE;
	}

}
