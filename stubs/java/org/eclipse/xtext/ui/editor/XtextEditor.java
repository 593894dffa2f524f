// Plain stand-in for the Xtext UI bundle type of the same name: an editor part over a workspace file, with a
// source viewer on its XtextDocument, background validation, a context menu and saving.
package org.eclipse.xtext.ui.editor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionProvider;
import org.eclipse.xtext.ui.editor.validation.AnnotationIssueProcessor;
import org.eclipse.xtext.ui.editor.validation.IValidationIssueProcessor;
import org.eclipse.xtext.ui.editor.validation.MarkerIssueProcessor;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * An editor of a workspace file, created by the language's injector. {@link #init} reads the file of an
 * {@link IFileEditorInput} into an {@link XtextDocument} whose resource has the file: URI of the file's location;
 * {@link #createPartControl} shows it in an {@link XtextSourceViewer} with line numbers and starts validation: the
 * resource is validated when the part is created, 500 ms after the last edit and on {@link #revalidate()}, on a
 * background thread, and the issues go, on the UI thread, to the processor of {@link #createIssueProcessor}, then
 * to {@link #validated}. Ctrl+S saves.
 */
public class XtextEditor extends EditorPart {

	@Inject private IResourceValidator resourceValidator;
	@Inject private Provider<XtextResourceSet> resourceSets;
	@Inject (optional = true) private IssueResolutionProvider resolutions;

	private IFile file;
	private XtextDocument document;
	private XtextSourceViewer viewer;
	private MenuManager contextMenu;
	private boolean dirty;

	@Override
	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		file = input instanceof final IFileEditorInput fileInput ? fileInput.getFile() : input.getAdapter(IFile.class);
		if (file == null) throw new PartInitException("Not a workspace file: " + input.getName());
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		final URI uri = file.getLocation() == null ? URI.createPlatformResourceURI(file.getFullPath().toString(), true)
				: URI.createFileURI(file.getLocation().toOSString());
		final Resource resource = resourceSets.get().createResource(uri);
		if (!(resource instanceof final XtextResource xtextResource))
			throw new PartInitException("No Xtext language for " + uri);
		document = new XtextDocument(xtextResource);
		try (InputStream in = file.getContents(true)) {
			document.set(new String(in.readAllBytes(), file.getCharset()));
		} catch (CoreException | IOException e) {
			throw new PartInitException("Cannot read " + file.getFullPath(), e);
		}
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(final DocumentEvent event) {}

			@Override
			public void documentChanged(final DocumentEvent event) {
				setDirty(true);
			}
		});
	}

	/**
	 * Lays out the parent in one column: the controls of {@link #createHeader} above the text viewer.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(parent);
		createHeader(parent);
		final CompositeRuler ruler = new CompositeRuler();
		ruler.addDecorator(0, new LineNumberRulerColumn());
		viewer = new XtextSourceViewer(parent, ruler, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());
		final IAnnotationModel annotations = new AnnotationModel();
		viewer.setDocument(document, annotations);
		viewer.setEditable(isEditable());
		getSite().setSelectionProvider(viewer);
		final StyledText text = viewer.getTextWidget();
		contextMenu = new MenuManager("#PopupMenu");
		contextMenu.setRemoveAllWhenShown(true);
		contextMenu.addMenuListener(this::editorContextMenuAboutToShow);
		text.setMenu(contextMenu.createContextMenu(text));
		text.addVerifyKeyListener(event -> {
			if ((event.stateMask & SWT.MOD1) != 0 && event.keyCode == 's') {
				event.doit = false;
				doSave(null);
			}
		});
		final IValidationIssueProcessor processor =
				createIssueProcessor(document, annotations, resolutions, new MarkerIssueProcessor(file));
		final var display = parent.getDisplay();
		document.validateAfterChanges(resourceValidator, (issues, monitor) -> display.asyncExec(() -> {
			// Disposing the editor stops validation, which cancels the monitor of the current run.
			if (monitor.isCanceled()) return;
			processor.processIssues(issues, monitor);
			if (!monitor.isCanceled()) { validated(issues); }
		}));
	}

	/**
	 * Creates the controls shown above the text, in the parent's one-column grid layout. Does nothing by default.
	 *
	 * @param parent
	 *            the part's composite
	 */
	protected void createHeader(final Composite parent) {}

	/**
	 * Makes the processor that publishes the issues of each validation run. It is called on the UI thread, with the
	 * monitor of the run, cancelled when a newer run starts or the editor is disposed. By default it writes the
	 * markers and then the annotations.
	 *
	 * @param document
	 *            the edited document
	 * @param annotations
	 *            the annotation model of the viewer
	 * @param resolutions
	 *            the injector's quick fix provider, or null if it has none
	 * @param markers
	 *            a processor writing the issues as problem markers on the file
	 * @return the processor of the issues
	 */
	protected IValidationIssueProcessor createIssueProcessor(final IXtextDocument document,
			final IAnnotationModel annotations, final IssueResolutionProvider resolutions,
			final IValidationIssueProcessor markers) {
		final AnnotationIssueProcessor annotationProcessor =
				new AnnotationIssueProcessor(document, annotations, resolutions);
		return (issues, monitor) -> {
			markers.processIssues(issues, monitor);
			annotationProcessor.processIssues(issues, monitor);
		};
	}

	/**
	 * Called on the UI thread after the issues of a validation run were processed, unless the run was cancelled.
	 * Does nothing by default.
	 *
	 * @param issues
	 *            the issues of the run
	 */
	protected void validated(final List<Issue> issues) {}

	/** Validates the document again now, cancelling the current run. */
	public void revalidate() {
		document.validate(0);
	}

	/**
	 * Fills the context menu, emptied before each showing, with Undo, Redo, Cut, Copy, Paste and Select All, whose
	 * ids are "undo", "redo", "cut", "copy", "paste" and "selectAll". Subclasses add and reorder entries.
	 *
	 * @param menu
	 *            the context menu
	 */
	protected void editorContextMenuAboutToShow(final IMenuManager menu) {
		menu.add(operation("undo", "&Undo", ITextOperationTarget.UNDO));
		menu.add(operation("redo", "&Redo", ITextOperationTarget.REDO));
		menu.add(new Separator());
		menu.add(operation("cut", "Cu&t", ITextOperationTarget.CUT));
		menu.add(operation("copy", "&Copy", ITextOperationTarget.COPY));
		menu.add(operation("paste", "&Paste", ITextOperationTarget.PASTE));
		menu.add(new Separator());
		menu.add(operation("selectAll", "Select &All", ITextOperationTarget.SELECT_ALL));
	}

	/** An action doing a text operation of the viewer, enabled when the viewer can do it. */
	private Action operation(final String id, final String label, final int operation) {
		final Action action = new Action(label) {
			@Override
			public void run() {
				viewer.doOperation(operation);
			}
		};
		action.setId(id);
		action.setEnabled(viewer.canDoOperation(operation));
		return action;
	}

	/** @return the context menu of the text, null before createPartControl */
	protected MenuManager getContextMenuManager() { return contextMenu; }

	/** @return the text viewer, null before createPartControl */
	protected SourceViewer getSourceViewer() { return viewer; }

	/** @return the edited document, null before init */
	public IXtextDocument getDocument() { return document; }

	/** @return the selection provider of the text, the site's one before createPartControl */
	public ISelectionProvider getSelectionProvider() {
		return viewer != null ? viewer.getSelectionProvider() : getSite().getSelectionProvider();
	}

	/** @return whether the file can be written */
	public boolean isEditable() {
		final ResourceAttributes attributes = file == null ? null : file.getResourceAttributes();
		return attributes != null && !attributes.isReadOnly();
	}

	/** Writes the document to the file in its charset. */
	@Override
	public void doSave(final IProgressMonitor monitor) {
		try {
			final byte[] bytes = document.get().getBytes(Charset.forName(file.getCharset()));
			file.setContents(new ByteArrayInputStream(bytes), true, true, monitor);
			setDirty(false);
		} catch (final CoreException e) {
			MessageDialog.openError(getSite().getShell(), "Save", "Cannot save " + file.getFullPath() + ": "
					+ e.getMessage());
		}
	}

	@Override
	public void doSaveAs() {}

	@Override
	public boolean isSaveAsAllowed() { return false; }

	@Override
	public boolean isDirty() { return dirty; }

	/** Records the dirty state and tells the listeners when it changes. */
	private void setDirty(final boolean value) {
		if (dirty == value) return;
		dirty = value;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void setFocus() {
		if (viewer != null) { viewer.getTextWidget().setFocus(); }
	}

	/** Stops validation, cancelling the current run, and disposes the context menu. */
	@Override
	public void dispose() {
		if (document != null) { document.stopValidation(); }
		if (contextMenu != null) { contextMenu.dispose(); }
		super.dispose();
	}
}
