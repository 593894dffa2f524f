package gaml.compiler.ui.editor;

import com.google.inject.Inject;

import gama.api.GAMA;
import gama.ui.shared.views.toolbar.GamaToolbar2;

import gaml.compiler.ui.editor.toolbar.ExperimentToolbar;
import gaml.compiler.ui.wizards.action.ActionWizardHandler;
import gaml.compiler.ui.wizards.behavior.BehaviorWizardHandler;
import gaml.compiler.ui.wizards.display.DisplayWizardHandler;
import gaml.compiler.ui.wizards.experiment.ExperimentWizardHandler;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionProvider;
import org.eclipse.xtext.ui.editor.validation.IValidationIssueProcessor;
import org.eclipse.xtext.validation.Issue;

/**
 * The GAML model editor, created by the GAML injector. Above its text, the experiment toolbar is rebuilt from the model
 * after each validation; the issues are published as markers and annotations while the editor is open; its context
 * menu opens the action, behavior, display and experiment forms.
 */
public class GamlEditor extends XtextEditor {

	@Inject
	private ActionWizardHandler actions;

	@Inject
	private BehaviorWizardHandler behaviors;

	@Inject
	private DisplayWizardHandler displays;

	@Inject
	private ExperimentWizardHandler experiments;

	private ExperimentToolbar toolbar;

	/** False once the editor is closed: the issues of a late validation run are no longer published. */
	private volatile boolean open = true;

	@Override
	protected void createHeader(final Composite parent) {
		final GamaToolbar2 bar = new GamaToolbar2(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(bar);
		toolbar = new ExperimentToolbar(bar, this::launch, this::revalidate, this::openImported);
	}

	@Override
	protected IValidationIssueProcessor createIssueProcessor(final IXtextDocument document,
			final IAnnotationModel annotations, final IssueResolutionProvider resolutions,
			final IValidationIssueProcessor markers) {
		return new GamlEditorIssueProcessor(document, annotations, resolutions, markers, () -> open);
	}

	@Override
	protected void validated(final List<Issue> issues) {
		toolbar.update(GamlEditorState.of(getDocument().readOnly(resource -> resource.getParseResult() == null ? null
				: resource.getParseResult().getRootASTElement()), issues));
	}

	@Override
	protected void editorContextMenuAboutToShow(final IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		GamlEditorContextMenu.addEditorActions(menu, this::searchReference, GAMA.getGui()::openPreferences, null,
				null);
		menu.add(new Separator());
		menu.add(form("Create Action...", true, () -> actions.open(this, true)));
		menu.add(form("Edit Action...", actions.canEdit(this), () -> actions.open(this, false)));
		menu.add(form("Create Reflex...", true, () -> behaviors.open(this, true)));
		menu.add(form("Edit Reflex...", behaviors.canEdit(this), () -> behaviors.open(this, false)));
		menu.add(form("Create Display...", displays.canCreate(this), () -> displays.open(this, true)));
		menu.add(form("Edit Display...", displays.canEdit(this), () -> displays.open(this, false)));
		menu.add(form("Create Experiment...", true, () -> experiments.open(this, true)));
		menu.add(form("Edit Experiment...", experiments.canEdit(this), () -> experiments.open(this, false)));
		GamlEditorContextMenu.finish(menu, null);
		GamlEditorContextMenu.update(getContextMenuManager());
	}

	/** A context menu entry opening a form, enabled only on a writable document and when the form applies. */
	private Action form(final String label, final boolean applies, final Runnable open) {
		final Action action = new Action(label) {
			@Override
			public void run() {
				open.run();
			}
		};
		action.setEnabled(applies && isEditable());
		return action;
	}

	/** Searches the GAML reference for the selected text, or the word at the caret. */
	private void searchReference() {
		final ITextSelection selection = (ITextSelection) getSelectionProvider().getSelection();
		final String text = getDocument().get();
		int start = selection.getOffset(), end = start + selection.getLength();
		if (selection.getLength() == 0) {
			while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
			while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
		}
		GAMA.getGui().searchReference(text.substring(start, end));
	}

	private IFile file() {
		return ((IFileEditorInput) getEditorInput()).getFile();
	}

	private void launch(final String experiment) {
		GAMA.getGui().getModelsManager().runModel(file(), experiment);
	}

	/** Opens an imported file in error, when it lies in the workspace. */
	private void openImported(final URI uri) {
		final IFile[] files =
				ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(java.net.URI.create(uri.toString()));
		if (files.length > 0) { GAMA.getGui().getModelsManager().editModel(files[0]); }
	}

	@Override
	public void dispose() {
		open = false;
		super.dispose();
	}
}
