// Plain stand-in for the Xtext UI bundle type of the same name: the source viewer of the editors, with undo,
// the text font, squiggles under issue annotations and their messages on hover.
package org.eclipse.xtext.ui.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.ui.editor.validation.AnnotationIssueProcessor;

/**
 * A configured {@link SourceViewer}: undo and redo (also on Ctrl+Z, Ctrl+Y and Ctrl+Shift+Z), the text font, and
 * the annotations of {@link AnnotationIssueProcessor} drawn as squiggles whose messages show on hover.
 */
public class XtextSourceViewer extends SourceViewer {

	/**
	 * Creates and configures the viewer; its document is set by the caller.
	 *
	 * @param parent
	 *            the parent of the viewer's control
	 * @param ruler
	 *            the vertical ruler, or null for none (then the control is the text widget itself)
	 * @param styles
	 *            the SWT styles of the text widget
	 */
	public XtextSourceViewer(final Composite parent, final IVerticalRuler ruler, final int styles) {
		super(parent, ruler, styles);
		configure(new SourceViewerConfiguration() {
			@Override
			public ITextHover getTextHover(final ISourceViewer viewer, final String contentType) {
				return new DefaultTextHover(viewer);
			}
		});
		getTextWidget().setFont(JFaceResources.getTextFont());
		final IAnnotationAccess access = new IAnnotationAccess() {
			@Override
			public Object getType(final Annotation annotation) {
				return annotation.getType();
			}

			@Override
			public boolean isMultiLine(final Annotation annotation) {
				return true;
			}

			@Override
			public boolean isTemporary(final Annotation annotation) {
				return true;
			}
		};
		final AnnotationPainter painter = new AnnotationPainter(this, access);
		final var display = parent.getDisplay();
		painter.addAnnotationType(AnnotationIssueProcessor.ERROR);
		painter.setAnnotationTypeColor(AnnotationIssueProcessor.ERROR, display.getSystemColor(SWT.COLOR_RED));
		painter.addAnnotationType(AnnotationIssueProcessor.WARNING);
		painter.setAnnotationTypeColor(AnnotationIssueProcessor.WARNING,
				display.getSystemColor(SWT.COLOR_DARK_YELLOW));
		addPainter(painter);
		prependVerifyKeyListener(event -> {
			if ((event.stateMask & SWT.MOD1) == 0) return;
			final boolean shift = (event.stateMask & SWT.SHIFT) != 0;
			final int key = event.keyCode;
			final int operation = key == 'z' ? shift ? ITextOperationTarget.REDO : ITextOperationTarget.UNDO
					: key == 'y' ? ITextOperationTarget.REDO : -1;
			if (operation >= 0) {
				event.doit = false;
				if (canDoOperation(operation)) { doOperation(operation); }
			}
		});
	}
}
