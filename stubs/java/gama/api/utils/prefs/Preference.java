// Plain stand-in for the host platform's preference objects: a typed value with a key, a title and
// listeners that hear each change. Values live in memory only.
package gama.api.utils.prefs;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A preference: a typed value, its key and title, and the listeners told of each change.
 *
 * @param <T>
 *            the type of the value
 */
public final class Preference<T> {

	private final String key;
	private final String title;
	private final T defaultValue;
	private volatile T value;
	private final List<IPreferenceChangeListener.IPreferenceAfterChangeListener<T>> listeners =
			new CopyOnWriteArrayList<>();

	/**
	 * @param key
	 *            the key
	 * @param title
	 *            the title shown to users
	 * @param defaultValue
	 *            the initial value
	 */
	public Preference(final String key, final String title, final T defaultValue) {
		this.key = Objects.requireNonNull(key);
		this.title = Objects.requireNonNull(title);
		this.defaultValue = Objects.requireNonNull(defaultValue);
		this.value = defaultValue;
	}

	/** @return the key */
	public String getKey() { return key; }

	/** @return the title shown to users */
	public String getTitle() { return title; }

	/** @return the initial value */
	public T getDefault() { return defaultValue; }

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

	@Override
	public String toString() {
		return key + " = " + value;
	}

}
