// Plain stand-in for the host platform's preferences: the boolean preferences the editor reads, with
// their initial values, titles and listeners, and the list of them for a preferences dialog.
package gama.api.utils.prefs;

import java.util.List;

/**
 * The preferences, grouped as in the host's preferences dialog.
 */
public final class GamaPreferences {

	private GamaPreferences() {}

	/** Preferences of the model editor. */
	public static final class Modeling {

		/** Shows the experiments in a menu instead of one button each. */
		public static final Preference<Boolean> EDITOR_EXPERIMENT_MENU =
				new Preference<>("Show the experiments in a menu instead of buttons", false);

		/** Collapses the experiment buttons into a menu when they do not fit in the toolbar. */
		public static final Preference<Boolean> EDITOR_COLLAPSE_BUTTONS =
				new Preference<>("Collapse the experiment buttons into a menu when they do not fit", true);

		private Modeling() {}
	}

	/** Preferences of the displays. */
	public static final class Displays {

		/** Default of the {@code antialias} facet of displays. */
		public static final Preference<Boolean> CORE_ANTIALIAS =
				new Preference<>("Antialias the displays by default", true);

		/** Default of the {@code axes} facet of displays. */
		public static final Preference<Boolean> CORE_DRAW_ENV =
				new Preference<>("Draw the axes of the world by default", false);

		/** Default of the {@code toolbar} facet of displays. */
		public static final Preference<Boolean> CORE_DISPLAY_TOOLBAR =
				new Preference<>("Show the toolbar of the displays by default", true);

		/** True when displays use the 2D renderer by default, false for 3D. */
		public static final Preference<Boolean> CORE_DISPLAY =
				new Preference<>("Use the 2D renderer by default (otherwise 3D)", true);

		private Displays() {}
	}

	/** Preferences of the running experiments. */
	public static final class Runtime {

		/** Default of the {@code autorun} facet of experiments. */
		public static final Preference<Boolean> CORE_AUTO_RUN =
				new Preference<>("Run the experiments as soon as they are opened", false);

		private Runtime() {}
	}

	/** @return every boolean preference, by group, for a dialog of check boxes (set them with setValue) */
	public static List<Preference<Boolean>> getBooleanPreferences() {
		return List.of(Modeling.EDITOR_EXPERIMENT_MENU, Modeling.EDITOR_COLLAPSE_BUTTONS, Displays.CORE_ANTIALIAS,
				Displays.CORE_DRAW_ENV, Displays.CORE_DISPLAY_TOOLBAR, Displays.CORE_DISPLAY, Runtime.CORE_AUTO_RUN);
	}

}
