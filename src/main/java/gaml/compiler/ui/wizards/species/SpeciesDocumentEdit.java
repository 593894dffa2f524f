package gaml.compiler.ui.wizards.species;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * One species-form submission applied against the document it was opened on.
 *
 * <p>
 * The document text and, where available, its modification stamp are captured at construction. {@link #apply} refuses
 * to write if the document changed since then, and replaces only the span between the common prefix and the common
 * suffix of the captured and submitted texts, as one compound change for the document's undo manager.
 */
public final class SpeciesDocumentEdit {

	private final IDocument document;
	private final String snapshot;
	private final long stamp;

	public SpeciesDocumentEdit(final IDocument document) {
		this.document = document;
		snapshot = document.get();
		// An unknown stamp makes isCurrent compare text only.
		stamp = document instanceof IDocumentExtension4 d4 ? d4.getModificationStamp()
				: IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
	}

	/** The document text captured at construction. */
	public String snapshot() { return snapshot; }

	/** {@code true} when the document text, and its modification stamp where known, are unchanged since construction. */
	public boolean isCurrent() {
		// Any text difference makes the edit stale, even where no stamp is available.
		if (!snapshot.equals(document.get())) return false;
		// The same text may have been reached by an edit and its undo; the stamp tells them apart.
		if (document instanceof IDocumentExtension4 d4 && stamp != IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP
				&& stamp != d4.getModificationStamp())
			return false;
		return true;
	}

	/**
	 * Replaces the part of the document that differs from the submitted text, between their common prefix and common
	 * suffix, as a single compound change.
	 *
	 * @param submitted
	 *            the complete text the form is asking the document to become
	 * @return {@code true} when the document was changed, {@code false} when there was nothing to do
	 * @throws IllegalStateException
	 *             if the document changed since construction
	 */
	public boolean apply(final String submitted) throws BadLocationException {
		// A stale edit is refused even when the submitted text equals the snapshot.
		if (!isCurrent())
			throw new IllegalStateException(
					"The document changed while the species form was open. Reopen it.");
		if (snapshot.equals(submitted)) return false;
		// Common prefix, then common suffix.
		int start = 0;
		while (start < snapshot.length() && start < submitted.length()
				&& snapshot.charAt(start) == submitted.charAt(start))
			start++;
		// The suffix scan stops at start so the two matches never overlap: "aa" to "aaa" gives
		// start 2 and inserts one "a" at offset 2.
		int oldEnd = snapshot.length(), newEnd = submitted.length();
		while (oldEnd > start && newEnd > start
				&& snapshot.charAt(oldEnd - 1) == submitted.charAt(newEnd - 1)) {
			oldEnd--;
			newEnd--;
		}
		// Group the replacement into one undoable change.
		final IDocumentUndoManager undo = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
		if (undo != null)
			undo.beginCompoundChange();
		try {
			// For "abXcd" to "abYYcd": start 2, oldEnd 3, newEnd 4, so replace(2, 1, "YY").
			document.replace(start, oldEnd - start, submitted.substring(start, newEnd));
		} finally {
			// The compound change is closed even when replace throws BadLocationException; without
			// an undo manager, the replace still happens.
			if (undo != null)
				undo.endCompoundChange();
		}
		return true;
	}
}
