// Plain stand-in for the Xtext UI bundle type of the same name: a source viewer in a form that edits part of
// a document, the rest of which stays hidden around it.
package org.eclipse.xtext.ui.editor.embedded;

import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.ui.editor.XtextSourceViewer;
import org.eclipse.xtext.ui.editor.model.XtextDocument;
import org.eclipse.xtext.ui.editor.validation.AnnotationIssueProcessor;
import org.eclipse.xtext.validation.IResourceValidator;

/**
 * An editor embedded in a form: an {@link XtextSourceViewer} without ruler (its control is the text widget, a
 * child of the parent) over an {@link XtextDocument}. The document is validated after edits and the issues are
 * shown as annotations, until the text widget is disposed.
 */
public class EmbeddedEditor {

	private final XtextDocument document;
	private final XtextSourceViewer viewer;
	private final IAnnotationModel annotations = new AnnotationModel();

	EmbeddedEditor(final Composite parent, final XtextResource resource, final IResourceValidator validator) {
		document = new XtextDocument(resource);
		viewer = new XtextSourceViewer(parent, null, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setDocument(document, annotations);
		if (validator != null) {
			final AnnotationIssueProcessor processor = new AnnotationIssueProcessor(document, annotations, null);
			final var display = parent.getDisplay();
			document.validateAfterChanges(validator, (issues, monitor) -> display.asyncExec(() -> {
				if (!monitor.isCanceled()) { processor.processIssues(issues, monitor); }
			}));
		}
		viewer.getTextWidget().addDisposeListener(e -> document.stopValidation());
	}

	/** @return the viewer; its control is its text widget */
	public SourceViewer getViewer() { return viewer; }

	/**
	 * Shows only the editable part of the document prefix + editable + suffix.
	 *
	 * @param prefix
	 *            the text before the editable part
	 * @param editable
	 *            the text shown and edited
	 * @param suffix
	 *            the text after the editable part
	 * @param insertLineBreaks
	 *            whether a line break separates the editable part from the prefix and the suffix
	 * @return the access to the editable part
	 */
	public EmbeddedEditorModelAccess createPartialEditor(final String prefix, final String editable,
			final String suffix, final boolean insertLineBreaks) {
		final EmbeddedEditorModelAccess access =
				new EmbeddedEditorModelAccess(document, viewer, annotations, insertLineBreaks);
		access.updateModel(prefix, editable, suffix);
		return access;
	}
}
