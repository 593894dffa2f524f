/*
 * Tests how GamlEditorIssueProcessor publishes issues. Through a live editor, a text edit triggers
 * validation and the test polls for markers and annotations. Called directly, processIssues gets a
 * hand-built issue, a markers processor that records its calls, and a publication flag. This shows
 * when the markers step and the annotation step each run.
 */
package gaml.compiler.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.ui.EditorFixture;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.ui.editor.XtextEditor;
import org.eclipse.xtext.ui.editor.validation.IValidationIssueProcessor;
import org.eclipse.xtext.validation.Issue;
import org.junit.jupiter.api.Test;

/** The publication of the validation issues of a model as markers and annotations. */
class GamlEditorIssueProcessorTest {

	/**
	 * Copies the annotation iterator into a list so its size can be checked.
	 */
	private static List<Annotation> annotations(final IAnnotationModel model) {
		final List<Annotation> result = new ArrayList<>();
		model.getAnnotationIterator().forEachRemaining(result::add);
		return result;
	}

	/**
	 * Problem markers on the file itself only (depth zero), including marker subtypes.
	 */
	private static IMarker[] markers(final IResource file) {
		try {
			return file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (final CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void aSyntaxErrorTypedInTheEditorBecomesAnAnnotationAndAMarker() throws Exception {
		final GamlEditor editor = EditorFixture.open("issues.gaml", "model issues\nglobal {\n\tint n <- 1;\n}\n");
		// getSourceViewer is not public, so it is reached by reflection to get the annotation
		// model the editor shows.
		final var method = XtextEditor.class.getDeclaredMethod("getSourceViewer");
		method.setAccessible(true);
		final IAnnotationModel model = ((SourceViewer) method.invoke(editor)).getAnnotationModel();
		final IResource file = editor.getEditorInput().getAdapter(IFile.class);
		// Deletes the "1" of "int n <- 1;", leaving "int n <- ;", a syntax error on the third line
		// of the text.
		editor.getDocument().replace(editor.getDocument().get().indexOf("1;"), 1, "");
		// Validation runs in the background, so the test pumps events until exactly one marker and
		// one annotation exist.
		EditorFixture.waitUntil(() -> markers(file).length == 1 && annotations(model).size() == 1);
		assertEquals(3, markers(file)[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertEquals(IMarker.SEVERITY_ERROR, markers(file)[0].getAttribute(IMarker.SEVERITY, -1));
		// The first ";" in the text is the one in "int n <- ;", so inserting "2" there makes the
		// model valid again and both kinds of issue must disappear.
		editor.getDocument().replace(editor.getDocument().get().indexOf(";"), 0, "2");
		EditorFixture.waitUntil(() -> markers(file).length == 0 && annotations(model).isEmpty());
	}

	@Test
	void nothingIsPublishedOnceTheRunIsCancelledOrPublicationRevoked() {
		final GamlEditor editor = EditorFixture.open("revoked.gaml", "model revoked\n");
		final Issue.IssueImpl issue = new Issue.IssueImpl();
		issue.setSeverity(Severity.ERROR);
		issue.setMessage("wrong");
		// The issue covers the first five characters, "model".
		issue.setOffset(0);
		issue.setLength(5);
		final List<Issue> issues = List.of(issue);
		final AnnotationModel model = new AnnotationModel();
		final boolean[] allowed = { true };
		final List<List<Issue>> marked = new ArrayList<>();
		// The markers processor revokes publication while it runs, as closing the editor would.
		final IValidationIssueProcessor markers = (list, monitor) -> {
			marked.add(list);
			allowed[0] = false;
		};
		final var processor =
				new GamlEditorIssueProcessor(editor.getDocument(), model, null, markers, () -> allowed[0]);
		// The markers processor runs once and clears the flag. The annotation model stays empty,
		// which shows the flag is checked again after the markers step.
		processor.processIssues(issues, new NullProgressMonitor());
		assertEquals(1, marked.size());
		assertTrue(annotations(model).isEmpty());
		// With the flag false from the start, even the markers processor is not called, so the
		// count stays at one.
		processor.processIssues(issues, new NullProgressMonitor());
		assertEquals(1, marked.size());

		allowed[0] = true;
		// A monitor cancelled beforehand keeps the markers processor from running, with the flag
		// allowed.
		final NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		new GamlEditorIssueProcessor(editor.getDocument(), model, null, (list, monitor) -> marked.add(list),
				() -> true).processIssues(issues, cancelled);
		assertEquals(1, marked.size());
		// A fresh processor with an open flag and a live monitor adds the annotation.
		new GamlEditorIssueProcessor(editor.getDocument(), model, null, (list, monitor) -> marked.add(list),
				() -> true).processIssues(issues, new NullProgressMonitor());
		assertEquals(1, annotations(model).size());
	}
}
