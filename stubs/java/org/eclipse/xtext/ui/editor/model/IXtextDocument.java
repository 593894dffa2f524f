// Plain stand-in for the Xtext UI bundle type of the same name: a text document that can also be read
// as the XtextResource parsed from its current text.
package org.eclipse.xtext.ui.editor.model;

import org.eclipse.jface.text.IDocument;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.concurrent.IReadAccess;

/**
 * A document whose text is kept parsed in an {@link XtextResource}; {@link #readOnly} runs a unit of work on
 * that resource, reparsed first when the text changed since the last parse.
 */
public interface IXtextDocument extends IDocument, IReadAccess<XtextResource> {}
