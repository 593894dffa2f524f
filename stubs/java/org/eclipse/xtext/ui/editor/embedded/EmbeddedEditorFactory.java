// Plain stand-in for the Xtext UI bundle type of the same name: builds embedded editors.
package org.eclipse.xtext.ui.editor.embedded;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.validation.IResourceValidator;

import com.google.inject.Inject;

/**
 * Builds {@link EmbeddedEditor}s: {@code newEditor(provider).withResourceValidator(validator).withParent(parent)}.
 * Obtained from the language's injector, whose resource validator is the default.
 */
public class EmbeddedEditorFactory {

	@Inject private IResourceValidator validator;

	/**
	 * @param provider
	 *            makes the resource of the editor
	 * @return a builder of an editor on a resource of the provider
	 */
	public Builder newEditor(final IEditedResourceProvider provider) {
		return new Builder(provider, validator);
	}

	/** Collects the settings of an editor and creates it in a parent. */
	public static class Builder {
		private final IEditedResourceProvider provider;
		private IResourceValidator validator;

		Builder(final IEditedResourceProvider provider, final IResourceValidator validator) {
			this.provider = provider;
			this.validator = validator;
		}

		/**
		 * @param resourceValidator
		 *            the validator of the edited resource, whose issues are shown as annotations
		 * @return this builder
		 */
		public Builder withResourceValidator(final IResourceValidator resourceValidator) {
			this.validator = resourceValidator;
			return this;
		}

		/**
		 * @param parent
		 *            the parent of the editor's text widget
		 * @return the editor, with an empty document
		 */
		public EmbeddedEditor withParent(final Composite parent) {
			return new EmbeddedEditor(parent, provider.createResource(), validator);
		}
	}
}
