/*
 * Tests SpeciesDocumentEdit on a plain JFace Document; a listener records each change as offset,
 * length and text from the about-to-be-changed event.
 */
package gaml.compiler.ui.wizards.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.junit.jupiter.api.Test;

/**
 * SpeciesDocumentEdit, how the forms of jobs 3 to 5 write: one replacement of the changed span, and none on a document
 * changed since the form opened.
 */
class SpeciesDocumentEditTest {

	@Test
	void replacesOnlyTheChangedSpanOfTheDocumentItWasOpenedOn() throws BadLocationException {
		// Two identical declarations mean a change to the second one must be found at its own
		// offset, not at the first match.
		final Document document = new Document("species ant {}\nspecies ant {}");
		final List<String> changes = new ArrayList<>();
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(final DocumentEvent event) {
				changes.add(event.getOffset() + "," + event.getLength() + "," + event.getText());
			}

			@Override
			public void documentChanged(final DocumentEvent event) {}
		});
		// Applying the unchanged text returns false and records no event.
		assertFalse(new SpeciesDocumentEdit(document).apply(document.get()));
		new SpeciesDocumentEdit(document).apply("species ant {}\nspecies anta {}");
		// "species ant {}\n" is 15 characters and "species ant" 11 more, so adding "a" is one
		// insertion of length 0 at offset 26.
		assertEquals(List.of("26,0,a"), changes);
		final SpeciesDocumentEdit stale = new SpeciesDocumentEdit(document);
		// Inserting and deleting "x" restores the text, yet the edit still throws, so it detects
		// any change since it was created, not just a different text; the document stays as it
		// was.
		document.replace(0, 0, "x");
		document.replace(0, 1, "");
		assertThrows(IllegalStateException.class, () -> stale.apply("model m"));
		assertEquals("species ant {}\nspecies anta {}", document.get());
	}
}
