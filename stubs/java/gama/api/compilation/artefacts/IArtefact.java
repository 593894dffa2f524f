// Plain stand-in for the host platform's artefacts of the compiler: a statement symbol and the
// descriptions of its possible facets. The stand-in registry has no symbol (ArtefactRegistry).
package gama.api.compilation.artefacts;

import gama.api.gaml.types.IType;

import java.util.Map;

/**
 * The artefacts the compiler knows.
 */
public interface IArtefact {

	/** The documentation of a facet. */
	interface Documentation {

		/** @return the text */
		String getContents();
	}

	/** The description of a possible facet of a symbol. */
	interface Facet {

		/** @return the types its value may have */
		IType<?>[] getTypes();

		/** @return true when the facet may be omitted */
		boolean isOptional();

		/** @return true when the facet is not shown to modellers */
		boolean isInternal();

		/** @return the documentation, or null */
		Documentation getDocumentation();
	}

	/** A statement or declaration symbol. */
	interface Symbol extends IArtefact {

		/**
		 * @param keyword
		 *            the keyword the symbol is used with
		 * @return its possible facets by name, in the order they are shown
		 */
		Map<String, Facet> getPossibleFacets(String keyword);
	}

}
