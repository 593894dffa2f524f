// Stand-in for the editor plug-in's activator: gives the injector of the GAML language, set up once through
// gaml.compiler.GamlStandaloneSetup (the host's GAML compiler stand-in).
package gama.ui.editor.internal;

import gaml.compiler.GamlStandaloneSetup;

import com.google.inject.Injector;

/**
 * The editor plug-in's activator, a singleton.
 */
public final class EditorActivator {

	/** The name of the GAML language. */
	public static final String GAML = "gaml.compiler.Gaml";

	private static final EditorActivator INSTANCE = new EditorActivator();

	private EditorActivator() {}

	/** @return the activator */
	public static EditorActivator getInstance() { return INSTANCE; }

	/**
	 * @param language
	 *            a language name
	 * @return the injector of the GAML language for {@link #GAML}, null for any other name
	 */
	public Injector getInjector(final String language) {
		return GAML.equals(language) ? GamlStandaloneSetup.doSetup() : null;
	}
}
