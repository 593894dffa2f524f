/*
 * Gates and runs the reflex editing command for a GAML editor. canEdit requires a writable editor,
 * a text selection, a parsed resource without syntax errors, and a selection on a lifecycle
 * behavior. open takes a snapshot through SpeciesDocumentEdit and builds a BehaviorSource from it.
 * The wizard's validator fails once the document no longer matches that snapshot. On OK the
 * rendered result is applied through the same edit.
 */
package gaml.compiler.ui.wizards.behavior;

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

/**
 * Opens the behavior wizard from a GAML editor and applies the accepted result
 * as one document replacement.
 */
public final class BehaviorWizardHandler {

	@Inject
	private IParser parser;

	/** Whether the edit command applies to this editor state. */
	public boolean canEdit(final GamlEditor editor) {
		if (!editor.isEditable())
			return false;
		final ISelection selection = editor.getSelectionProvider().getSelection();
		// Any non-text selection makes the command unavailable.
		if (!(selection instanceof final ITextSelection textSelection))
			return false;
		// Boolean.TRUE.equals turns a null result from readOnly into false.
		return Boolean.TRUE.equals(editor.getDocument().readOnly((final XtextResource resource) -> {
			// A missing parse result, or one with syntax errors, disables the command before
			// BehaviorSource is built.
			if (resource.getParseResult() == null || resource.getParseResult().hasSyntaxErrors())
				return false;
			try {
				return canEdit(new BehaviorSource(editor.getDocument().get(), textSelection.getOffset(), parser, false),
						textSelection.getOffset(), textSelection.getLength());
			} catch (final IllegalArgumentException e) {
				// An IllegalArgumentException while building the source disables the command
				// instead of propagating.
				return false;
			}
		}));
	}

	/** Edit eligibility, independent from SWT and the Eclipse document handle. */
	static boolean canEdit(final BehaviorSource source, final int offset, final int length) {
		return BehaviorKind.LIFECYCLE.contains(source.draft().kind()) && source.isBehaviorSelection(offset, length);
	}

	/** Opens the wizard and applies a single tracked text replacement on success. */
	public void open(final GamlEditor editor, final boolean create) {
		final Shell shell = editor.getEditorSite().getShell();
		if (!editor.isEditable()) {
			MessageDialog.openError(shell, "Reflex Editor", "This editor is read-only.");
			return;
		}
		// Edit mode returns silently when the selection is not an editable lifecycle behavior;
		// create mode skips this check.
		if (!create && !canEdit(editor))
			return;
		try {
			final SpeciesDocumentEdit edit = new SpeciesDocumentEdit(editor.getDocument());
			final ISelection selection = editor.getSelectionProvider().getSelection();
			// Without a text selection the offset passed to BehaviorSource is -1.
			final int offset = selection instanceof final ITextSelection textSelection ? textSelection.getOffset() : -1;
			final BehaviorSource source = new BehaviorSource(edit.snapshot(), offset, parser, create);
			final URI uri = isolatedUri(editor);
			// Passing LIFECYCLE limits the kind selector to lifecycle kinds that the draft's own
			// kind can convert to.
			final BehaviorWizard wizard = new BehaviorWizard(shell, source.draft(), BehaviorKind.LIFECYCLE, draft -> {
				if (!edit.isCurrent())
					return "The document changed. Cancel and reopen the Reflex Editor.";
				return source.validationError(draft);
			}, draft -> source.bodyContext(draft, uri));
			wizard.setCreationMode(create);
			// A cancelled dialog or a null result leaves the document untouched.
			if (wizard.open() == Window.OK && wizard.getResult() != null)
				edit.apply(source.render(wizard.getResult()));
		} catch (final IllegalArgumentException | IllegalStateException | BadLocationException e) {
			MessageDialog.openError(shell, "Reflex Editor", e.getMessage());
		}
	}

	private static URI isolatedUri(final GamlEditor editor) {
		final URI uri = editor.getDocument().readOnly((final XtextResource resource) -> resource.getURI());
		if (uri == null || uri.segmentCount() == 0)
			return URI.createURI("synthetic:/behavior-wizard/.behavior-wizard.gaml");
		// For example, file:/p/models/a.gaml gives file:/p/models/.behavior-wizard.gaml.
		return uri.trimSegments(1).appendSegment(".behavior-wizard.gaml");
	}
}
