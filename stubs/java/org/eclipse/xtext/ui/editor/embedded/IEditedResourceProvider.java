// Plain stand-in for the Xtext UI bundle type of the same name: makes the resource an embedded editor edits.
package org.eclipse.xtext.ui.editor.embedded;

import org.eclipse.xtext.resource.XtextResource;

/**
 * Creates the resource of an embedded editor's document.
 */
@FunctionalInterface
public interface IEditedResourceProvider {

	/** @return a new resource, whose URI places the edited text (for imports and file extension) */
	XtextResource createResource();
}
