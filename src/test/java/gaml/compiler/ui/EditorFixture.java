package gaml.compiler.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.application.EditorWindow;
import gama.ui.application.EmbeddedPlatform;

import gaml.compiler.ui.editor.GamlEditor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * The program as the UI tests run it: the embedded platform on a temporary workspace with one project, the editor
 * window, and a user who answers the dialogs that the jobs open.
 */
public final class EditorFixture {

	private static EditorWindow window;
	private static IProject project;

	private EditorFixture() {}

	/** @return the editor window of the program, opened once for all the tests */
	public static synchronized EditorWindow window() {
		if (window == null || window.getShell().isDisposed()) {
			EmbeddedPlatform.start();
			project = ResourcesPlugin.getWorkspace().getRoot().getProject("tests");
			try {
				if (!project.exists()) project.create(null);
				project.open(null);
			} catch (final CoreException e) {
				throw new IllegalStateException(e);
			}
			window = new EditorWindow(Display.getDefault());
		}
		return window;
	}

	/** @return the project of the tests */
	public static IProject project() {
		window();
		return project;
	}

	/**
	 * Writes a file of the test project, creating its folders.
	 *
	 * @param path the path in the project
	 * @param text the contents
	 */
	public static IFile write(final String path, final String text) {
		final IFile file = project().getFile(path);
		try {
			for (var folder = file.getParent(); !folder.exists(); folder = folder.getParent())
				project.getFolder(folder.getProjectRelativePath()).create(true, true, null);
			final var contents = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			if (file.exists()) file.setContents(contents, true, false, null);
			else file.create(contents, true, null);
		} catch (final CoreException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/**
	 * Opens a model of the given text in the window, as the only open editor.
	 *
	 * @param name the file name in the test project
	 * @param text the model
	 */
	public static GamlEditor open(final String name, final String text) {
		final EditorWindow w = window();
		while (w.activeEditor() != null) {
			w.activeEditor().doSave(null);
			find(w.getShell(), CTabFolder.class, t -> true).getSelection().dispose();
		}
		return w.open(write(name, text));
	}

	/** Puts the caret (and selection) of the editor at the first occurrence of the text, plus a shift. */
	public static void caret(final GamlEditor editor, final String at, final int shift, final int length) {
		final int offset = editor.getDocument().get().indexOf(at);
		assertTrue(offset >= 0, "No '" + at + "' in the document");
		editor.getSelectionProvider().setSelection(new TextSelection(offset + shift, length));
	}

	/** Runs the event loop until the condition holds, for at most 20 seconds. */
	public static void waitUntil(final BooleanSupplier condition) {
		final Display display = Display.getDefault();
		final long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "Timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	/**
	 * Runs what opens a modal dialog while a user answers it: the user's steps run on the new shell once it shows and
	 * must close it (by OK or Cancel). A failure of the steps, or a dialog left open 10 seconds after them, closes the
	 * dialog and fails the caller.
	 */
	public static void answer(final Runnable opening, final Consumer<Shell> user) {
		final Display display = Display.getDefault();
		final List<Shell> before = List.of(display.getShells());
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		final boolean[] done = { false };
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (done[0]) return;
				final Shell dialog = List.of(display.getShells()).stream()
						.filter(s -> s.isVisible() && !before.contains(s)).findFirst().orElse(null);
				if (dialog == null) {
					display.timerExec(100, this);
					return;
				}
				try {
					user.accept(dialog);
				} catch (final Throwable t) {
					failure.set(t);
					dialog.close();
					return;
				}
				display.timerExec(10_000, () -> {
					if (!dialog.isDisposed()) {
						failure.compareAndSet(null, new AssertionError("The dialog stayed open: " + dialog.getText()
								+ " " + messages(dialog)));
						dialog.close();
					}
				});
			}
		});
		opening.run();
		done[0] = true;
		if (failure.get() instanceof final Error e) throw e;
		if (failure.get() instanceof final RuntimeException e) throw e;
	}

	/** The visible error or message texts of a dialog, to tell why it stayed open. */
	private static String messages(final Shell shell) {
		final StringBuilder text = new StringBuilder();
		all(shell, Widget.class, w -> true).forEach(w -> {
			if (w instanceof final org.eclipse.swt.widgets.Label l && !l.getText().isBlank()) text.append(l.getText()).append(" | ");
			if (w instanceof final org.eclipse.swt.widgets.Text t && (t.getStyle() & SWT.READ_ONLY) != 0)
				text.append(t.getText()).append(" | ");
		});
		return text.toString();
	}

	/** Every widget of the given type under the root, depth first, that passes the test. */
	public static <T extends Widget> List<T> all(final Control root, final Class<T> type, final Predicate<T> test) {
		final List<T> result = new ArrayList<>();
		if (type.isInstance(root) && test.test(type.cast(root))) result.add(type.cast(root));
		if (root instanceof final Composite c) for (final Control child : c.getChildren()) result.addAll(all(child, type, test));
		return result;
	}

	/** The first widget of the type under the root that passes the test; fails when there is none. */
	public static <T extends Widget> T find(final Control root, final Class<T> type, final Predicate<T> test) {
		final List<T> found = all(root, type, test);
		assertTrue(!found.isEmpty(), "No such " + type.getSimpleName() + " in " + root);
		return found.getFirst();
	}

	/** The first control under the root whose data under the key equals the value. */
	public static <T extends Control> T data(final Control root, final Class<T> type, final String key,
			final Object value) {
		return find(root, type, c -> value.equals(c.getData(key)));
	}

	/** Whether the control shows whole: visible, and each of its parents up to the window holds it. */
	public static boolean shows(final Control control) {
		for (Control c = control; !(c instanceof Shell); c = c.getParent()) {
			final Rectangle bounds = c.getBounds();
			if (!c.getParent().getClientArea().contains(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1))
				return false;
		}
		return control.isVisible();
	}

	/** Presses the button of the label (mnemonics aside), as a click does. */
	public static void press(final Control root, final String label) {
		final Button button = find(root, Button.class, b -> b.getText().replace("&", "").equals(label));
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}
}
