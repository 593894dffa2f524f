// Plain stand-in, part of the host program: the window that the host's workbench gives the GAML editor. It holds
// one GamlEditor per open model file in tabs, and its menus give what the workbench contributes: New model...,
// Save, and the species commands run through SpeciesWizardHandler.execute.
package gama.ui.application;

import com.google.inject.Injector;

import gama.api.GAMA;
import gama.ui.editor.internal.EditorActivator;

import gaml.compiler.ui.editor.GamlEditor;
import gaml.compiler.ui.wizards.species.NewModelWizard;
import gaml.compiler.ui.wizards.species.SpeciesWizardHandler;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The editor window of the program. Model files open in tabs ({@link #open}, also through the models manager of
 * {@link GAMA}); the File menu has New model... and Save, the Model menu the species commands, whose ids end in
 * {@code .createSpecies}, {@code .createGrid}, {@code .createClass}, and one edit command ({@link #execute}).
 */
public final class EditorWindow {

	/** The command ids of the Model menu, with their labels. */
	public static final String CREATE_SPECIES = "gaml.ui.createSpecies", CREATE_GRID = "gaml.ui.createGrid",
			CREATE_CLASS = "gaml.ui.createClass", EDIT_DECLARATION = "gaml.ui.editDeclaration";

	static {
		// What the IDE plug-in of the workbench registers: a file editor input adapts to its file.
		Platform.getAdapterManager().registerAdapters(new IAdapterFactory() {
			@Override
			public <T> T getAdapter(final Object adaptable, final Class<T> adapterType) {
				return adapterType.cast(((FileEditorInput) adaptable).getFile());
			}

			@Override
			public Class<?>[] getAdapterList() { return new Class<?>[] { IFile.class }; }
		}, FileEditorInput.class);
	}

	private final Injector injector = EditorActivator.getInstance().getInjector(EditorActivator.GAML);
	private final CommandManager commands = new CommandManager();
	private final Shell shell;
	private final CTabFolder tabs;

	/**
	 * Opens the window, empty.
	 *
	 * @param display
	 *            the display
	 */
	public EditorWindow(final Display display) {
		shell = new Shell(display);
		shell.setText("GAML editor");
		shell.setLayout(new FillLayout());
		tabs = new CTabFolder(shell, SWT.BORDER | SWT.CLOSE);
		tabs.addListener(SWT.Selection, e -> shell.setText("GAML editor - " + tabs.getSelection().getText()));
		final Menu bar = new Menu(shell, SWT.BAR);
		final Menu file = menu(bar, "&File");
		item(file, "&New model...\tCtrl+N", SWT.MOD1 + 'N', this::newModel);
		item(file, "&Save\tCtrl+S", SWT.MOD1 + 'S', () -> {
			if (activeEditor() != null) { activeEditor().doSave(null); }
		});
		item(file, "E&xit", 0, shell::close);
		final Menu model = menu(bar, "&Model");
		item(model, "Create &Species...", 0, () -> execute(CREATE_SPECIES));
		item(model, "Create &Grid...", 0, () -> execute(CREATE_GRID));
		item(model, "Create &Class...", 0, () -> execute(CREATE_CLASS));
		item(model, "&Edit Declaration at Caret...", 0, () -> execute(EDIT_DECLARATION));
		shell.setMenuBar(bar);
		GAMA.getGui().getModelsManager().setEditor(this::open);
		shell.addListener(SWT.Dispose, e -> GAMA.getGui().getModelsManager().setEditor(null));
		shell.setSize(1000, 750);
		shell.open();
	}

	private static Menu menu(final Menu bar, final String label) {
		final MenuItem header = new MenuItem(bar, SWT.CASCADE);
		header.setText(label);
		final Menu menu = new Menu(header);
		header.setMenu(menu);
		return menu;
	}

	private static void item(final Menu menu, final String label, final int accelerator, final Runnable action) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		if (accelerator != 0) { item.setAccelerator(accelerator); }
		item.addListener(SWT.Selection, e -> action.run());
	}

	/** @return the shell of the window */
	public Shell getShell() { return shell; }

	/** @return the editor of the selected tab, or null */
	public GamlEditor activeEditor() {
		final CTabItem item = tabs.getSelection();
		return item == null ? null : (GamlEditor) item.getData();
	}

	/**
	 * Opens a model file in a new tab, or selects its tab.
	 *
	 * @param file
	 *            the model file
	 * @return its editor
	 */
	public GamlEditor open(final IFile file) {
		for (final CTabItem item : tabs.getItems()) {
			if (file.equals(((GamlEditor) item.getData()).getEditorInput().getAdapter(IFile.class))) {
				tabs.setSelection(item);
				return (GamlEditor) item.getData();
			}
		}
		final GamlEditor editor = injector.getInstance(GamlEditor.class);
		try {
			editor.init(new EditorSite(shell, editor), new FileEditorInput(file));
		} catch (final PartInitException e) {
			MessageDialog.openError(shell, "Open", e.getMessage());
			return null;
		}
		final CTabItem item = new CTabItem(tabs, SWT.NONE);
		item.setText(file.getFullPath().toString());
		item.setData(editor);
		final Composite area = new Composite(tabs, SWT.NONE);
		editor.createPartControl(area);
		item.setControl(area);
		editor.addPropertyListener((source, property) -> {
			if (!item.isDisposed()) item.setText((editor.isDirty() ? "*" : "") + file.getFullPath());
		});
		item.addListener(SWT.Dispose, e -> {
			if (editor.isDirty() && MessageDialog.openQuestion(shell, "Close", "Save " + file.getFullPath() + "?"))
				editor.doSave(null);
			editor.dispose();
			area.dispose();
		});
		tabs.setSelection(item);
		shell.setText("GAML editor - " + file.getFullPath());
		editor.setFocus();
		return editor;
	}

	/**
	 * Runs a species command on the active editor as the workbench does: through {@link SpeciesWizardHandler#execute}
	 * with an event whose application context holds the active editor.
	 *
	 * @param commandId
	 *            the id of the command
	 */
	public void execute(final String commandId) {
		final EvaluationContext context = new EvaluationContext(null, shell);
		final IEditorPart editor = activeEditor();
		if (editor != null) { context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor); }
		try {
			injector.getInstance(SpeciesWizardHandler.class)
					.execute(new ExecutionEvent(commands.getCommand(commandId), Map.of(), null, context));
		} catch (final ExecutionException e) {
			MessageDialog.openError(shell, "Species", e.getMessage());
		}
	}

	/** Opens the new-model wizard, initialised with the file of the active editor. */
	public void newModel() {
		final NewModelWizard wizard = injector.getInstance(NewModelWizard.class);
		final GamlEditor editor = activeEditor();
		wizard.init(null, editor == null ? StructuredSelection.EMPTY
				: new StructuredSelection(editor.getEditorInput().getAdapter(IFile.class)));
		new WizardDialog(shell, wizard).open();
	}
}
