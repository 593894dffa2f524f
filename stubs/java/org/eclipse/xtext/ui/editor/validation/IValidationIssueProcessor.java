// Plain stand-in for the Xtext UI bundle type of the same name: receives the issues of each validation run.
package org.eclipse.xtext.ui.editor.validation;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.xtext.validation.Issue;

/**
 * Publishes the issues found by a validation run, for instance as annotations or problem markers.
 */
public interface IValidationIssueProcessor {

	/**
	 * Publishes the issues of a run.
	 *
	 * @param issues
	 *            the issues of the run
	 * @param monitor
	 *            the monitor of the run, cancelled when a newer run starts
	 */
	void processIssues(List<Issue> issues, IProgressMonitor monitor);
}
