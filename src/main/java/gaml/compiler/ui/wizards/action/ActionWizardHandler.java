/*
 * Checks whether the editor's selection is an action that can be edited, and opens ActionWizard to
 * create or edit one. open builds an ActionExtractionSource when creating from a non-empty
 * selection, otherwise an ActionSource. It wires the wizard with a validator, the type list and a
 * body-context factory, then applies the rendered text through SpeciesDocumentEdit when the dialog
 * returns OK. The validator and render functions read the wizard through an AtomicReference filled
 * right after construction, so isSelectionIncluded is only consulted once the dialog exists.
 */
package gaml.compiler.ui.wizards.action;

import com.google.inject.Inject;

import gama.api.gaml.types.Types;

import gaml.compiler.ui.editor.GamlEditor;
import gaml.compiler.ui.wizards.species.SpeciesDocumentEdit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.parser.IParser;
import org.eclipse.xtext.resource.XtextResource;

/** Opens the creation and editable-source contextual action workflow from an editor. */
public final class ActionWizardHandler {

	/**
	 * Injected parser handed to ActionSource and ActionExtractionSource to parse the document
	 * text.
	 */
	@Inject
	private IParser parser;

	/** Determines whether the contextual action can be edited safely. */
	public boolean canEdit(final GamlEditor editor) {
		if (!editor.isEditable())
			return false;
		final ISelection selection = editor.getSelectionProvider().getSelection();
		if (!(selection instanceof final ITextSelection textSelection))
			return false;
		// Syntax errors or an unparsable selection both disable editing.
		return editor.getDocument().readOnly((final XtextResource resource) -> {
			if (resource.getParseResult() == null || resource.getParseResult().hasSyntaxErrors())
				return false;
			try {
				// Built in edit mode; a selection the source rejects with IllegalArgumentException
				// is treated as not editable rather than surfaced as an error.
				return new ActionSource(editor.getDocument().get(), textSelection.getOffset(), parser, false)
						.isActionSelection(textSelection.getOffset(), textSelection.getLength());
			} catch (final IllegalArgumentException exception) {
				return false;
			}
		});
	}

	/** Opens the wizard and applies the rendered source if the dialog is accepted. */
	public void open(final GamlEditor editor, final boolean creation) {
		final Shell shell = editor.getEditorSite().getShell();
		if (!editor.isEditable()) {
			MessageDialog.openError(shell, "Action", "This editor is read-only.");
			return;
		}
		// In edit mode an unusable selection returns silently, without any message.
		if (!creation && !canEdit(editor))
			return;
		try {
			final SpeciesDocumentEdit edit = new SpeciesDocumentEdit(editor.getDocument());
			final ITextSelection textSelection = editor.getSelectionProvider().getSelection() instanceof final ITextSelection value
					? value : null;
			final int selectionOffset = textSelection == null ? -1 : textSelection.getOffset();
			// Extraction needs creation mode and a selection length above zero; a bare caret in
			// creation mode goes to a plain ActionSource with creation true.
			final ActionExtractionSource extraction = creation && textSelection != null
					&& textSelection.getLength() > 0
					? new ActionExtractionSource(edit.snapshot(), selectionOffset, textSelection.getLength(), parser)
					: null;
			final ActionSource source = extraction == null
					? new ActionSource(edit.snapshot(), selectionOffset, parser, creation)
					: extraction.creation();
			final URI isolated = isolatedUri(editor);
			// Holds the error messages of the unmodified snapshot, computed on the first
			// validation that needs them and reused by later Validate and accept calls.
			final AtomicReference<Set<String>> verificationBaseline = new AtomicReference<>();
			final AtomicReference<ActionWizard> wizard = new AtomicReference<>();
			final Function<ActionDraft, String> render = draft -> extraction == null
					? source.render(draft)
					: extraction.render(draft, wizard.get().isSelectionIncluded());
			final ActionWizard dialog = new ActionWizard(shell, extraction == null ? source.draft() : extraction.draft(),
					draft -> {
						if (!edit.isCurrent())
							return "The document changed. Cancel and reopen the action form.";
						final String local = extraction == null
								? source.validationError(draft)
								: extraction.validationError(draft, wizard.get().isSelectionIncluded());
						if (local != null)
							return local;
						// The whole rendered document is verified for extractions and for virtual
						// drafts other than the source draft, compared by identity because
						// readDraft returns that same object when nothing changed. Only messages
						// absent from the snapshot's errors are reported.
						if (extraction != null || draft.virtual() && draft != source.draft()) {
							final List<ActionVerifier.Problem> originalErrors = verificationBaseline.get() == null
									? documentErrors(isolated, edit.snapshot())
									: null;
							if (originalErrors != null)
								verificationBaseline.set(messages(originalErrors));
							for (final ActionVerifier.Problem problem : documentErrors(isolated, render.apply(draft)))
								if (!verificationBaseline.get().contains(problem.message()))
									return problem.message();
						}
						return null;
					}, typeNames(source),
					draft -> extraction == null
					? source.bodyContext(draft, isolated)
					: extraction.bodyContext(draft, wizard.get().isSelectionIncluded(), isolated)) {
				// When the source keeps a block for virtual actions, the preview ends with "{" so
				// changed() keeps the closing brace label visible.
				@Override
				protected String signature(final ActionDraft draft) {
					return draft.virtual() && source.keepsBlockWhenVirtual() ? draft.header() + " virtual: true {"
							: super.signature(draft);
				}
			};
			wizard.set(dialog);
			// Must precede open, because setSelectionExtractionAvailable throws once the form host
			// has been set.
			dialog.setSelectionExtractionAvailable(extraction != null);
			dialog.setCreationMode(creation);
			// getResult is null unless accept succeeded, so the document is only edited after a
			// successful validation.
			if (dialog.open() == Window.OK && dialog.getResult() != null)
				edit.apply(render.apply(dialog.getResult()));
		} catch (final IllegalArgumentException | IllegalStateException | BadLocationException exception) {
			// Reports failures from building sources, stale documents or applying the edit in an
			// error dialog.
			MessageDialog.openError(shell, "Action", exception.getMessage());
		}
	}

	private static List<ActionVerifier.Problem> documentErrors(final URI uri, final String text) {
		// An empty body with the full text as the document makes the returned problems those of
		// the document itself.
		return ActionVerifier.verify(new ActionBodyContext(uri, text, ""), "");
	}

	private static Set<String> messages(final List<ActionVerifier.Problem> problems) {
		final Set<String> result = new HashSet<>();
		for (final ActionVerifier.Problem problem : problems)
			result.add(problem.message());
		return result;
	}

	/**
	 * Places the verification resource beside the edited model, for example ".../models/a.gaml"
	 * becomes ".../models/.action-wizard.gaml". A synthetic URI is used when the model has no URI
	 * or no segments.
	 */
	private static URI isolatedUri(final GamlEditor editor) {
		final URI model = editor.getDocument().readOnly((final XtextResource resource) -> resource.getURI());
		if (model == null || model.segmentCount() == 0)
			return URI.createURI("synthetic:/action-wizard/.action-wizard.gaml");
		return model.trimSegments(1).appendSegment(".action-wizard.gaml");
	}

	/** Registry and document types offered by the argument type combos. */
	private static List<String> typeNames(final ActionSource source) {
		final List<String> result = new ArrayList<>();
		Types.getTypeNames().forEach(result::add);
		result.addAll(source.localTypeNames());
		// Removes names shared by the registry and the document, then sorts ignoring case for the
		// combos.
		return result.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}
}
