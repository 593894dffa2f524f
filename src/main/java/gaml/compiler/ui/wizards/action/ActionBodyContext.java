/*
 * Holds the GAML text that surrounds an action body, so a body can be edited as part of a complete
 * document: text() places the body between prefix and suffix.
 */
package gaml.compiler.ui.wizards.action;

import java.util.Objects;

import org.eclipse.emf.common.util.URI;

public record ActionBodyContext(URI uri, String prefix, String suffix) {
	public ActionBodyContext {
		Objects.requireNonNull(uri);
		Objects.requireNonNull(prefix);
		Objects.requireNonNull(suffix);
	}

	/**
	 * Builds a minimal model whose global block opens an action with the draft's header, so a body
	 * placed between prefix and suffix parses inside that action.
	 */
	public static ActionBodyContext standalone(final ActionDraft draft) {
		return new ActionBodyContext(URI.createURI("synthetic:/action-wizard/.action-wizard.gaml"),
				"model action_wizard\n\nglobal {\n\t" + draft.header() + " {", "}\n}\n");
	}

	public String text(final String body) { return prefix + body + suffix; }
}
