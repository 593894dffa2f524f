/*
 * Connects a GAML editor to the display wizard. canCreate and canEdit decide whether each command
 * applies at the caret, and both refuse a model with syntax errors. open takes a snapshot of the
 * document and builds a DisplaySource from it. It then shows the wizard and, on OK, applies the
 * rendered text through the same edit object that took the snapshot.
 */
package gaml.compiler.ui.wizards.display;

import com.google.inject.Inject;

import gaml.compiler.ui.editor.GamlEditor;
import gaml.compiler.ui.wizards.species.SpeciesDocumentEdit;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.parser.IParser;
import org.eclipse.xtext.resource.XtextResource;

public final class DisplayWizardHandler {

	/**
	 * Injected by Guice and passed to every DisplaySource so that it can parse the text.
	 */
	@Inject
	private IParser parser;

	/** Whether a display can be created at the caret of a syntactically valid model. */
	public boolean canCreate(final GamlEditor editor) {
		if (!editor.isEditable()) return false;
		final ISelection selection = editor.getSelectionProvider().getSelection();
		if (!(selection instanceof final ITextSelection text)) return false;
		return Boolean.TRUE.equals(editor.getDocument().readOnly((final XtextResource resource) ->
				resource.getParseResult() != null && !resource.getParseResult().hasSyntaxErrors()
				&& DisplaySource.canCreate(resource.getParseResult().getRootASTElement(), text.getOffset())));
	}

	public boolean canEdit(final GamlEditor editor) {
		if (!editor.isEditable()) return false;
		final ISelection selection = editor.getSelectionProvider().getSelection();
		if (!(selection instanceof final ITextSelection text)) return false;
		return Boolean.TRUE.equals(editor.getDocument().readOnly((final XtextResource resource) -> {
			if (resource.getParseResult() == null || resource.getParseResult().hasSyntaxErrors()) return false;
			// A DisplaySource that cannot read the text throws IllegalArgumentException, which
			// here simply means the selection cannot be edited.
			try {
				return new DisplaySource(editor.getDocument().get(), text.getOffset(), parser, false)
						.isDisplaySelection(text.getOffset(), text.getLength());
			} catch (final IllegalArgumentException malformed) {
				return false;
			}
		}));
	}

	public void open(final GamlEditor editor, final boolean create) {
		final Shell shell = editor.getEditorSite().getShell();
		if (!editor.isEditable()) {
			MessageDialog.openError(shell, "Display", "This editor is read-only.");
			return;
		}
		// In edit mode the method returns without a message when the selection no longer
		// qualifies; create mode skips this check.
		if (!create && !canEdit(editor)) return;
		try {
			final SpeciesDocumentEdit edit = new SpeciesDocumentEdit(editor.getDocument());
			// Without a text selection the caret is -1.
			final int caret = editor.getSelectionProvider().getSelection()
					instanceof final ITextSelection text ? text.getOffset() : -1;
			final DisplaySource source = new DisplaySource(edit.snapshot(), caret, parser, create);
			final URI documentURI = editor.getDocument().readOnly((final XtextResource resource) -> resource.getURI());
			// The working file sits beside the document, so models/m.gaml gives
			// models/.display-wizard.gaml; a document without a URI uses a synthetic one.
			final URI workingURI = documentURI == null || documentURI.segmentCount() == 0
				? URI.createURI("synthetic:/display-wizard/.display-wizard.gaml")
				: documentURI.trimSegments(1).appendSegment(".display-wizard.gaml");
			// Once edit.isCurrent() reports false, the validator returns a stale-document message
			// instead of the draft's own check.
			final var wizard = new DisplayWizard(shell, source.draft(), draft -> edit.isCurrent()
				? source.validationError(draft)
				: "The document changed. Cancel and reopen the display form.",
					source::speciesNames, source::gridNames, draft ->
				source.bodyContext(draft, workingURI), source::aspectNames);
			wizard.setCreationMode(create);
			// Nothing is written when the wizard is cancelled or returns no draft.
			if (wizard.open() == Window.OK && wizard.getResult() != null) {
				edit.apply(source.render(wizard.getResult()));
			}
		} catch (final IllegalArgumentException | IllegalStateException | BadLocationException error) {
			// Parse, state and document-position failures are shown in an error dialog that
			// carries the exception message.
			MessageDialog.openError(shell, "Display", error.getMessage());
		}
	}
}
