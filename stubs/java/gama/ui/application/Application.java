// Plain stand-in, part of the host program: the start of the program. It does the host's part and no more:
// starts the embedded platform on a workspace folder and opens the editor window on a model file.
package gama.ui.application;

import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;

/**
 * {@code Application <workspace folder> <model file>}: each folder in the workspace folder is a project; the model
 * file is a path in the workspace folder, for example {@code demo/models/ants.gaml}.
 */
public final class Application {

	private Application() {}

	/**
	 * @param args
	 *            the workspace folder and the model file
	 */
	public static void main(final String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: Application <workspace folder> <model file in it>");
			System.exit(2);
		}
		final Path workspace = EmbeddedPlatform.start(Path.of(args[0]).toAbsolutePath());
		try {
			final Display display = new Display();
			final IFile model = ResourcesPlugin.getWorkspace().getRoot()
					.getFileForLocation(org.eclipse.core.runtime.Path.fromOSString(workspace.resolve(args[1]).toString()));
			final EditorWindow window = new EditorWindow(display);
			if (model == null || !model.exists()) {
				System.err.println("Not a file of a project of the workspace: " + args[1]);
			} else {
				window.open(model);
			}
			while (!window.getShell().isDisposed()) {
				if (!display.readAndDispatch()) { display.sleep(); }
			}
			display.dispose();
		} finally {
			EmbeddedPlatform.shutdown();
		}
	}
}
