package gaml.compiler.ui.editor;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionProvider;
import org.eclipse.xtext.ui.editor.validation.AnnotationIssueProcessor;
import org.eclipse.xtext.ui.editor.validation.IValidationIssueProcessor;
import org.eclipse.xtext.validation.Issue;

/**
 * The Class GamlEditorIssueProcessor.
 */
final class GamlEditorIssueProcessor implements IValidationIssueProcessor {
	
	/** The document. */
	private final IXtextDocument document;
	
	/** The annotation model. */
	private final IAnnotationModel annotationModel;
	
	/** The resolutions. */
	private final IssueResolutionProvider resolutions;
	
	/** The markers. */
	private final IValidationIssueProcessor markers;
	
	/** The publication allowed. */
	private final BooleanSupplier publicationAllowed;

	/**
	 * Instantiates a new gaml editor issue processor.
	 *
	 * @param document the document
	 * @param annotationModel the annotation model
	 * @param resolutions the resolutions
	 * @param markers the markers
	 * @param publicationAllowed the publication allowed
	 */
	GamlEditorIssueProcessor(final IXtextDocument document, final IAnnotationModel annotationModel,
			final IssueResolutionProvider resolutions, final IValidationIssueProcessor markers,
			final BooleanSupplier publicationAllowed) {
		this.document = document;
		this.annotationModel = annotationModel;
		this.resolutions = resolutions;
		this.markers = markers;
		this.publicationAllowed = publicationAllowed;
	}

	@Override
	public void processIssues(final List<Issue> issues, final IProgressMonitor monitor) {
		// Checked again after marker processing, since the request may be cancelled or publication
		// revoked while markers are written.
		if (monitor.isCanceled() || !publicationAllowed.getAsBoolean()) {
			return;
		}
		markers.processIssues(issues, monitor);
		if (monitor.isCanceled() || !publicationAllowed.getAsBoolean()) {
			return;
		}
		// A fresh annotation processor is made for each run. It is removed as a model listener in
		// finally, so listeners do not pile up across runs or after a failure.
		final AnnotationIssueProcessor annotations =
				new AnnotationIssueProcessor(document, annotationModel, resolutions);
		try {
			annotations.processIssues(issues, monitor);
		} finally {
			annotationModel.removeAnnotationModelListener(annotations);
		}
	}
}
