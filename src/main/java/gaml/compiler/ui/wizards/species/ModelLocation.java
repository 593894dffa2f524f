package gaml.compiler.ui.wizards.species;

import java.util.Objects;

/** The location where a model is created: its container and its file name. */
public record ModelLocation(String container, String fileName) {

	/**
	 * Neither part may be null.
	 */
	public ModelLocation {
		Objects.requireNonNull(container);
		Objects.requireNonNull(fileName);
	}
}
