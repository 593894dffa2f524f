// Plain stand-in for the host platform's preference objects: a typed value with a title and
// listeners that hear each change. Values live in memory only.
package gama.api.utils.prefs;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A preference: a typed value, its title, and the listeners told of each change.
 *
 * @param <T>
 *            the type of the value
 */
public final class Preference<T> {

	private final String title;
	private volatile T value;
	private final List<IPreferenceChangeListener.IPreferenceAfterChangeListener<T>> listeners =
			new CopyOnWriteArrayList<>();

	/**
	 * @param title
	 *            the title shown to users
	 * @param initial
	 *            the initial value
	 */
	public Preference(final String title, final T initial) {
		this.title = Objects.requireNonNull(title);
		this.value = Objects.requireNonNull(initial);
	}

	/** @return the title shown to users */
	public String getTitle() { return title; }

	/** @return the current value */
	public T getValue() { return value; }

	/**
	 * Sets the value; when it changes, each listener is told, on the calling thread.
	 *
	 * @param newValue
	 *            the new value
	 */
	public void setValue(final T newValue) {
		Objects.requireNonNull(newValue);
		synchronized (this) {
			if (newValue.equals(value)) return;
			value = newValue;
		}
		for (final var listener : listeners) { listener.afterValueChange(newValue); }
	}

	/**
	 * @param listener
	 *            a listener to tell of each change
	 */
	public void addChangeListener(final IPreferenceChangeListener.IPreferenceAfterChangeListener<T> listener) {
		listeners.add(Objects.requireNonNull(listener));
	}

	/**
	 * @param listener
	 *            a listener no longer told
	 */
	public void removeChangeListener(final IPreferenceChangeListener.IPreferenceAfterChangeListener<T> listener) {
		listeners.remove(listener);
	}

}
