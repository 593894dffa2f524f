// Plain stand-in for the host platform's preference listeners: a listener told of each new value.
package gama.api.utils.prefs;

/**
 * The listeners of a {@link Preference}.
 */
public interface IPreferenceChangeListener {

	/**
	 * A listener told after each change of the value.
	 *
	 * @param <T>
	 *            the type of the value
	 */
	@FunctionalInterface
	interface IPreferenceAfterChangeListener<T> {

		/**
		 * @param newValue
		 *            the value just set
		 */
		void afterValueChange(T newValue);
	}

}
