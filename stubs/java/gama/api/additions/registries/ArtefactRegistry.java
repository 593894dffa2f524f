// Plain stand-in for the host platform's registry of compiler artefacts. This host has no compiled
// symbols, so every lookup answers null and the forms use their own facet tables: the declared
// behavior facets and the facet annotations of the statement classes.
package gama.api.additions.registries;

import gama.api.compilation.artefacts.IArtefact;

/**
 * The registry of the symbols the compiler knows.
 */
public final class ArtefactRegistry {

	private ArtefactRegistry() {}

	/**
	 * @param keyword
	 *            a statement keyword
	 * @return the symbol of the statement; always null here, as no symbol is registered
	 */
	public static IArtefact.Symbol getStatementArtefact(final String keyword) {
		return null;
	}

}
