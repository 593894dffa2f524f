// Plain stand-in for the Xtext UI bundle type of the same name: shows validation issues as error, warning and
// info annotations in an annotation model.
package org.eclipse.xtext.ui.editor.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.ui.editor.model.IXtextDocument;
import org.eclipse.xtext.ui.editor.quickfix.IssueResolutionProvider;
import org.eclipse.xtext.validation.Issue;

/**
 * Puts one annotation per issue on the annotation model, at the issue's offset and length, replacing the issue
 * annotations already there. It registers itself as a listener of the model when created; the caller removes it.
 */
public class AnnotationIssueProcessor implements IValidationIssueProcessor, IAnnotationModelListener {

	/** The annotation types, those of the platform's text editors. */
	public static final String ERROR = "org.eclipse.ui.workbench.texteditor.error";
	public static final String WARNING = "org.eclipse.ui.workbench.texteditor.warning";
	public static final String INFO = "org.eclipse.ui.workbench.texteditor.info";

	/** The annotations made by these processors, told apart from the others of the model by their class. */
	private static final class IssueAnnotation extends Annotation {
		IssueAnnotation(final String type, final String text) {
			super(type, false, text);
		}
	}

	private final IXtextDocument document;
	private final IAnnotationModel model;

	/**
	 * Creates the processor and registers it as a listener of the model.
	 *
	 * @param document
	 *            the document the issues are in
	 * @param model
	 *            the annotation model of the document's viewer
	 * @param resolutions
	 *            the quick fix provider, unused here (may be null)
	 */
	public AnnotationIssueProcessor(final IXtextDocument document, final IAnnotationModel model,
			final IssueResolutionProvider resolutions) {
		this.document = document;
		this.model = model;
		model.addAnnotationModelListener(this);
	}

	@Override
	public void processIssues(final List<Issue> issues, final IProgressMonitor monitor) {
		final List<Annotation> old = new ArrayList<>();
		for (final Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			final Annotation annotation = it.next();
			if (annotation instanceof IssueAnnotation) { old.add(annotation); }
		}
		final Map<Annotation, Position> added = new HashMap<>();
		for (final Issue issue : issues) {
			if (monitor.isCanceled()) return;
			final String type = type(issue.getSeverity());
			if (type == null || issue.getOffset() == null) { continue; }
			// Issues past the end (the document changed since the parse) are clamped to it.
			final int offset = Math.min(issue.getOffset(), document.getLength());
			final int length = issue.getLength() == null ? 0
					: Math.max(0, Math.min(issue.getLength(), document.getLength() - offset));
			added.put(new IssueAnnotation(type, issue.getMessage()), new Position(offset, length));
		}
		if (model instanceof final IAnnotationModelExtension extension) {
			extension.replaceAnnotations(old.toArray(new Annotation[0]), added);
		} else {
			old.forEach(model::removeAnnotation);
			added.forEach(model::addAnnotation);
		}
	}

	/** The annotation type of a severity, or null for ignored issues. */
	private static String type(final Severity severity) {
		return switch (severity) {
			case ERROR -> ERROR;
			case WARNING -> WARNING;
			case INFO -> INFO;
			case null, default -> null;
		};
	}

	/** Changes made by others to the model need no reaction: the next run replaces the issue annotations. */
	@Override
	public void modelChanged(final IAnnotationModel changed) {}
}
