// Plain stand-in for the Xtext UI bundle type of the same name: writes validation issues as problem markers
// on the edited file.
package org.eclipse.xtext.ui.editor.validation;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.xtext.validation.Issue;

/**
 * Replaces the problem markers it wrote earlier on a resource with one marker per error, warning or info issue.
 */
public class MarkerIssueProcessor implements IValidationIssueProcessor {

	/** The source id of the markers written here, which tells them apart from other problem markers. */
	private static final String SOURCE = MarkerIssueProcessor.class.getName();

	private final IResource resource;

	/**
	 * @param resource
	 *            the file the markers go on
	 */
	public MarkerIssueProcessor(final IResource resource) {
		this.resource = resource;
	}

	@Override
	public void processIssues(final List<Issue> issues, final IProgressMonitor monitor) {
		if (!resource.isAccessible()) return;
		try {
			resource.getWorkspace().run(m -> {
				for (final IMarker marker : resource.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO)) {
					if (SOURCE.equals(marker.getAttribute(IMarker.SOURCE_ID, null))) { marker.delete(); }
				}
				for (final Issue issue : issues) {
					if (monitor.isCanceled()) return;
					final int severity = switch (issue.getSeverity()) {
						case ERROR -> IMarker.SEVERITY_ERROR;
						case WARNING -> IMarker.SEVERITY_WARNING;
						case INFO -> IMarker.SEVERITY_INFO;
						case null, default -> -1;
					};
					if (severity < 0) { continue; }
					final IMarker marker = resource.createMarker(IMarker.PROBLEM);
					marker.setAttribute(IMarker.SOURCE_ID, SOURCE);
					marker.setAttribute(IMarker.SEVERITY, severity);
					marker.setAttribute(IMarker.MESSAGE, issue.getMessage());
					if (issue.getLineNumber() != null) {
						marker.setAttribute(IMarker.LINE_NUMBER, issue.getLineNumber());
						marker.setAttribute(IMarker.LOCATION, "line: " + issue.getLineNumber());
					}
					if (issue.getOffset() != null) {
						marker.setAttribute(IMarker.CHAR_START, issue.getOffset());
						marker.setAttribute(IMarker.CHAR_END,
								issue.getOffset() + (issue.getLength() == null ? 0 : issue.getLength()));
					}
				}
			}, null, 0, monitor);
		} catch (final CoreException e) {
			e.printStackTrace();
		}
	}
}
