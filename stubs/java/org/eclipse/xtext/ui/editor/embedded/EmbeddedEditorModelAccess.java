// Plain stand-in for the Xtext UI bundle type of the same name: reads and replaces the editable part of a
// partial embedded editor.
package org.eclipse.xtext.ui.editor.embedded;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.SourceViewer;

/**
 * The editable part of a partial {@link EmbeddedEditor}. The document holds prefix, editable part and suffix; the
 * viewer shows the editable part only, so edits cannot reach the prefix and suffix.
 */
public class EmbeddedEditorModelAccess {

	private final IDocument document;
	private final SourceViewer viewer;
	private final IAnnotationModel annotations;
	private final String separator;
	private String prefix = "";
	private String suffix = "";

	EmbeddedEditorModelAccess(final IDocument document, final SourceViewer viewer,
			final IAnnotationModel annotations, final boolean insertLineBreaks) {
		this.document = document;
		this.viewer = viewer;
		this.annotations = annotations;
		this.separator = insertLineBreaks ? "\n" : "";
	}

	/** @return the text of the editable part, as edited */
	public String getEditablePart() {
		return document.get().substring(prefix.length(), document.getLength() - suffix.length());
	}

	/**
	 * Replaces the whole document and shows its new editable part.
	 *
	 * @param newPrefix
	 *            the text before the editable part
	 * @param editable
	 *            the editable part
	 * @param newSuffix
	 *            the text after the editable part
	 */
	public void updateModel(final String newPrefix, final String editable, final String newSuffix) {
		prefix = newPrefix + separator;
		suffix = separator + newSuffix;
		document.set(prefix + editable + suffix);
		viewer.setDocument(document, annotations, prefix.length(), editable.length());
	}
}
