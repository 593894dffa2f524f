package gaml.compiler.ui.wizards.action;

import com.google.inject.Injector;

import gama.ui.editor.internal.EditorActivator;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.ui.editor.embedded.EmbeddedEditor;
import org.eclipse.xtext.ui.editor.embedded.EmbeddedEditorFactory;
import org.eclipse.xtext.ui.editor.embedded.EmbeddedEditorModelAccess;
import org.eclipse.xtext.validation.IResourceValidator;

/// Xtext-backed [ActionWizard] body editor.
///
/// Uses the injected GAML [org.eclipse.xtext.ui.editor.embedded.EmbeddedEditor] as a partial editor: only the action
/// body is editable, between a fixed prefix and suffix. Resource validation is disabled for the embedded editor.
public final class EmbeddedActionBody implements ActionWizard.BodyEditor {

	/**
	 * Accepts any resource, mode and monitor and always reports an empty issue list, so the
	 * embedded editor never shows validation markers.
	 */
	private static final IResourceValidator NO_VALIDATION = (resource, mode, monitor) -> List.of();

	private final EmbeddedEditor editor;
	private final EmbeddedEditorModelAccess access;
	private final ActionBodyContext context;

	/// Wraps an already created editor, its model access and the surrounding action context.
	private EmbeddedActionBody(final EmbeddedEditor editor, final EmbeddedEditorModelAccess access,
			final ActionBodyContext context) {
		this.editor = editor;
		this.access = access;
		this.context = context;
	}

	/// Creates the embedded editor, or returns `null` if the GAML Xtext injector cannot be resolved.
	public static EmbeddedActionBody create(final Composite parent, final ActionBodyContext context,
			final String initialText) {
		final EditorActivator activator = EditorActivator.getInstance();
		// Returning null before anything is created leaves parent untouched.
		if (activator == null) return null;
		final Injector injector = activator.getInjector("gaml.compiler.Gaml");
		if (injector == null) return null;
		final URI uri = context.uri();
		final EmbeddedEditor editor = injector.getInstance(EmbeddedEditorFactory.class)
			.newEditor(() -> {
				// Each editor gets its own fresh resource set for the context URI; a resource that
				// is not an XtextResource fails here rather than later.
				final Resource resource = new XtextResourceSet().createResource(uri);
				if (resource instanceof XtextResource xtextResource) return xtextResource;
				throw new IllegalStateException("GAML is not available.");
			})
			.withResourceValidator(NO_VALIDATION)
			.withParent(parent);
		return create(editor, context, initialText);
	}

	/// Package-visible factory that opens a partial editor on an existing editor instance.
	static EmbeddedActionBody create(final EmbeddedEditor editor, final ActionBodyContext context,
			final String initialText) {
		// The final true asks Xtext to insert line breaks between prefix, editable part and
		// suffix.
		final EmbeddedEditorModelAccess access = editor.createPartialEditor(
				context.prefix(), initialText, context.suffix(), true);
		return new EmbeddedActionBody(editor, access, context);
	}

	@Override
	public Control control() {
		return editor.getViewer().getControl();
	}

	@Override
	public String text() {
		return access.getEditablePart();
	}

	@Override
	public void setText(final String text) {
		// Only the editable part changes; prefix and suffix are always re-read from the same
		// context.
		access.updateModel(context.prefix(), text, context.suffix());
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Both calls are needed: setEditable blocks typing, while disabling the widget also greys
		// it out and takes it out of focus.
		editor.getViewer().setEditable(enabled);
		editor.getViewer().getTextWidget().setEnabled(enabled);
	}
}
