// Plain stand-in for the Xtext UI bundle type of the same name: the provider of quick fixes for issues,
// passed through to the annotation processor. No quick fix is offered, so it has no members.
package org.eclipse.xtext.ui.editor.quickfix;

/**
 * Provides the resolutions of validation issues. Only passed along; no member is called.
 */
public interface IssueResolutionProvider {}
