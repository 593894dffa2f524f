package gaml.compiler.ui.wizards.experiment;

import com.google.inject.Inject;

import gama.api.gaml.types.Types;

import gaml.compiler.ui.editor.GamlEditor;
import gaml.compiler.ui.wizards.species.SpeciesDocumentEdit;

import java.util.ArrayList;
import java.util.List;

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
 * Opens the experiment form: with the cursor on an existing experiment it modifies it, in creation mode
 * it opens an empty form and adds the new experiment to the document.
 *
 * @see ExperimentSource
 */
public final class ExperimentWizardHandler {

  @Inject
  private IParser parser;

  /**
   * @return {@code true} if the editor currently holds an {@code experiment} declaration that the
   *         wizard can modify
   */
  public boolean canEdit(final GamlEditor editor) {
    if (!editor.isEditable()) return false;
    final ISelection selection = editor.getSelectionProvider().getSelection();
    if (!(selection instanceof ITextSelection text)) return false;
    return editor.getDocument().readOnly((XtextResource state) -> {
      // Only a parse without syntax errors is analysed, so a broken model never offers the edit
      // action.
      if (state.getParseResult() == null || state.getParseResult().hasSyntaxErrors()) return false;
      try {
        return new ExperimentSource(editor.getDocument().get(), text.getOffset(), parser, false, ExperimentDraft.GUI)
            .isExperimentSelection(text.getOffset(), text.getLength());
      } catch (final IllegalArgumentException ex) {
        return false;
      }
    });
  }

  /**
   * @param creationMode {@code true} to open an empty form whose result is added to the document,
   *                     {@code false} to modify the selected experiment
   */
  public void open(final GamlEditor editor, final boolean creationMode) {
    final Shell shell = editor.getEditorSite().getShell();
    if (!editor.isEditable()) {
      MessageDialog.openError(shell, "Experiment", "This editor is read-only.");
      return;
    }
    // In modify mode the form is not opened when the cursor is not on an experiment, and no
    // message is shown.
    if (!creationMode && !canEdit(editor)) return;
    try {
      final var edit = new SpeciesDocumentEdit(editor.getDocument());
      final var selection = editor.getSelectionProvider().getSelection();
      // -1 stands for "no text selection".
      final var offset = selection instanceof ITextSelection text ? text.getOffset() : -1;
      final var source = new ExperimentSource(edit.snapshot(), offset, parser, creationMode, ExperimentDraft.GUI);
      // Bodies are analysed as a separate document placed next to the model.
      final var uri = isolatedUri(editor);
      final var types = typeNames();
      final var wizard =
          new ExperimentWizard(shell, source.draft(), draft -> {
            // Refuses validation while the document differs from the snapshot the form was built
            // from.
            if (!edit.isCurrent()) return "The document changed. Cancel and reopen the experiment form.";
            return source.validationError(draft);
          }, types, source::globalNames, draft -> source.bodyContext(draft, uri), source::parentNames);
      wizard.setCreationMode(creationMode);
      // The document changes only on OK with a non-null result.
      if (wizard.open() == Window.OK && wizard.getResult() != null)
        edit.apply(source.render(wizard.getResult()));
    } catch (IllegalArgumentException | IllegalStateException | BadLocationException ex) {
      MessageDialog.openError(shell, "Experiment", ex.getMessage());
    }
  }

  /**
   * The proposals of the datatype fields: the known type names, or a basic list when the types cannot be
   * read; sorted without duplicates.
   */
  private static List<String> typeNames() {
    final var names = new ArrayList<String>();
    try {
      Types.getTypeNames().forEach(names::add);
    } catch (final RuntimeException | LinkageError ignored) {
      names.addAll(List.of("int", "float", "bool", "string", "point", "list", "map", "rgb"));
    }
    // Duplicates are removed and names sorted ignoring case, so "Int" and "int" stay adjacent.
    return names.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
  }

  /** URI of the body analysis, in the folder of the opened model, or a synthetic one. */
  private static URI isolatedUri(final GamlEditor editor) {
    final var uri = editor.getDocument().readOnly((XtextResource resource) -> resource.getURI());
    // A resource without a URI or path segments gets a synthetic URI.
    if (uri == null || uri.segmentCount() == 0) return URI.createURI("synthetic:/experiment-wizard/.experiment-wizard.gaml");
    // Replaces the model file name, so .../models/foo.gaml gives
    // .../models/.experiment-wizard.gaml.
    return uri.trimSegments(1).appendSegment(".experiment-wizard.gaml");
  }

}
