/*
 * Runs the species, grid, class or model form from a GAML editor command and writes the result
 * back into the editor's document. `execute` derives creation mode and kind from the command id;
 * `open` then either routes a selection on the global declaration to the model form or builds a
 * `SpeciesSource` for the selection or for a new declaration. Both forms share one
 * `SpeciesDocumentEdit`: its snapshot feeds the parse, its `isCurrent` check makes validation fail
 * once the document changes, and `apply` writes the rendered text only after the dialog returns
 * OK. The injected parser is used by every source object.
 */
package gaml.compiler.ui.wizards.species;

import com.google.inject.Inject;

import gaml.compiler.ui.editor.GamlEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.xtext.parser.IParser;

/**
 * Opens the species, grid, class or model wizard for the active GAML editor.
 */
public final class SpeciesWizardHandler extends AbstractHandler {

	/**
	 * Injected by Guice; it parses the document text for both `SpeciesSource` and `ModelSource`.
	 */
	@Inject
	private IParser parser;

	/** {@inheritDoc} */
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		if (HandlerUtil.getActiveEditor(event) instanceof final GamlEditor editor) {
			// Ids ending in ".createSpecies", ".createGrid" or ".createClass" open a creation
			// form; any other id edits the selection as SPECIES, e.g. ".createGrid" gives creation
			// mode with kind GRID.
			final var id = event.getCommand().getId();
			open(editor, id.endsWith(".createSpecies") || id.endsWith(".createGrid")
				|| id.endsWith(".createClass"),
				id.endsWith(".createGrid") ? SpeciesWizard.Kind.GRID
					: id.endsWith(".createClass") ? SpeciesWizard.Kind.CLASS : SpeciesWizard.Kind.SPECIES);
		}
		// The handler produces no result value.
		return null;
	}

	/**
	 * Whether the current editor selection can be used to edit a GAML declaration.
	 */
	public boolean canEdit(final GamlEditor editor) {
		if (!editor.isEditable()) return false;
		final var selection = editor.getSelectionProvider().getSelection();
		if (!(selection instanceof ITextSelection text)) return false;
		return editor.getDocument().readOnly(parsed -> {
			// Editing is refused while the parse result is missing or has syntax errors, because
			// the declaration could not be located reliably.
			if (parsed.getParseResult() == null || parsed.getParseResult().hasSyntaxErrors()) return false;
			try {
				// The global declaration is tested before species declarations, matching the order
				// `open` uses to choose the model form.
				if (globalSelection(editor.getDocument().get(), text) != null) return true;
				return new SpeciesSource(editor.getDocument().get(), text.getOffset(), parser)
					.isSpeciesSelection(text.getOffset(), text.getLength());
			} catch (final IllegalArgumentException e) {
				// A selection the source rejects, reported as IllegalArgumentException, simply
				// disables editing.
				return false;
			}
		});
	}

	/** Model source when the selection lies on the global declaration, otherwise null */
	private ModelSource globalSelection(final String document, final ITextSelection selection) {
		try {
			final var source = new ModelSource(document, selection.getOffset(), parser);
			return source.isGlobalSelection(selection.getOffset(), selection.getLength()) ? source : null;
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Opens the wizard against the given {@code editor}. When {@code creationMode} is true the form creates a new
	 * declaration; otherwise the selected declaration is edited in place.
	 */
	public void open(final GamlEditor editor, final boolean creationMode) {
		open(editor, creationMode, SpeciesWizard.Kind.SPECIES);
	}

	/** Opens the kind-specific editor or creation form */
	public void open(final GamlEditor editor, final boolean creationMode, final SpeciesWizard.Kind kind) {
		// In edit mode an unusable selection ends silently; `canEdit` already checks editability,
		// so the read-only message below appears only in creation mode.
		if (!creationMode && !canEdit(editor)) return;
		final var shell = editor.getEditorSite().getShell();
		if (!editor.isEditable()) {
			MessageDialog.openError(shell, "Species", "This editor is read-only.");
			return;
		}
		try {
			// The snapshot taken here is the text every later parse and render is based on.
			final var edit = new SpeciesDocumentEdit(editor.getDocument());
			if (!creationMode) {
				final var model = globalSelection(edit.snapshot(), (ITextSelection) editor.getSelectionProvider().getSelection());
				if (model != null) { openModel(editor, edit, model); return; }
			}
			// Creation mode passes -1 as the offset because no existing declaration is selected.
			final var offset = creationMode ? -1 : ((ITextSelection) editor.getSelectionProvider().getSelection())
				.getOffset();
			final var source = new SpeciesSource(edit.snapshot(), offset, parser, kind);
			final var wizard = new SpeciesWizard(shell, source.draft(), draft -> {
				// The form re-checks the document on each validation, so edits made elsewhere
				// while it is open block OK instead of being overwritten.
				if (!edit.isCurrent()) return "The document changed. Cancel and reopen the species form.";
				return source.validationError(draft);
			}, creationMode, source.parentNames(), source.context(), source.kind());
			wizard.setCreationMode(creationMode);
			if (wizard.open() == Window.OK)
				edit.apply(source.render(wizard.getResult()));
		} catch (IllegalArgumentException | IllegalStateException | BadLocationException e) {
			// Parse, render and document errors are reported in a dialog with their own message
			// rather than propagated to the command framework.
			MessageDialog.openError(shell, "Species", e.getMessage());
		}
	}

	/** Opens the model form in the same loaded document edit session */
	private void openModel(final GamlEditor editor, final SpeciesDocumentEdit edit, final ModelSource source)
		throws BadLocationException {
		// The editor input may not be a workspace file; the location is then null.
		final var file = editor.getEditorInput().getAdapter(IFile.class);
		final var location = file == null ? null
			: new ModelLocation(file.getParent().getFullPath().toString(), file.getName());
		final var wizard = new SpeciesWizard(editor.getEditorSite().getShell(), source.draft(), draft -> {
			if (!edit.isCurrent()) return "The document changed. Cancel and reopen the model form.";
			return source.validationError(draft);
		}, false, source.context(), location, false, source.documentation());
		wizard.setCreationMode(false);
		// The model form also returns edited documentation, which is rendered together with the
		// model draft.
		if (wizard.open() == Window.OK) edit.apply(source.render(wizard.getResult(), wizard.getDocumentation()));
	}

}
