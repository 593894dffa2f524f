// Plain stand-in for the host platform's entry point: the GUI (whose models manager opens a model file
// in the editor the host program registered) and the workspace manager (the real Eclipse workspace).
package gama.api;

import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Access to the services of the host platform.
 */
public final class GAMA {

	/** Opens model files. */
	public static final class ModelsManager {

		private volatile Consumer<IFile> editor = file -> {};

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
	}

	/** The user interface of the host. */
	public static final class Gui {

		private final ModelsManager modelsManager = new ModelsManager();

		private Gui() {}

		/** @return the manager that opens model files */
		public ModelsManager getModelsManager() { return modelsManager; }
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
