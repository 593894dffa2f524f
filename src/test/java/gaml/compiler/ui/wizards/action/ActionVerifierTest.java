/*
 * Checks that ActionVerifier compiles an action body inside its surrounding model text and reports
 * each problem with the body line it falls on. An error in the text around the body is reported
 * without a body line.
 */
package gaml.compiler.ui.wizards.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

/** Job 6, the Validate button's compilation: errors mapped to the line of the action body they lie on. */
class ActionVerifierTest {

	@Test
	void mapsASyntaxErrorToItsBodyLine() {
		final ActionBodyContext context = ActionBodyContext.standalone(ActionDraft.empty());
		final List<ActionVerifier.Problem> problems = ActionVerifier.verify(context, "\n\t\twrite 1;\n\t\tx <- ;\n");
		assertEquals(1, problems.size());
		assertEquals(3, problems.getFirst().bodyLine());
		assertEquals("Code line 3: no viable alternative at input ';'", problems.getFirst().toString());
		// A body that parses yields an empty list, not null.
		assertEquals(List.of(), ActionVerifier.verify(context, "write 1;"));
		// The error here lies in the prefix, before the action body, so the expected Problem
		// carries false and 0 instead of a body line.
		final ActionBodyContext broken = new ActionBodyContext(URI.createURI("synthetic:/a/.action-wizard.gaml"),
				"model m\nglobal {\n\tx <- ;\n\taction f() {", "}\n}\n");
		assertEquals(List.of(new ActionVerifier.Problem("no viable alternative at input ';'", false, 0)),
				ActionVerifier.verify(broken, "write 1;"));
	}
}
