// Plain stand-in for the host platform's navigator resources: adapts a selected element to a workspace
// resource. The program has no navigator, so revealing a resource in it does nothing.
package gama.ui.navigator.view.contents;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/**
 * The resources shown in the navigator.
 */
public final class ResourceManager {

	private static final ResourceManager INSTANCE = new ResourceManager();

	private ResourceManager() {}

	/** @return the manager */
	public static ResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param element
	 *            a selected element
	 * @return the workspace resource it is or adapts to, or null
	 */
	public static Object getResource(final Object element) {
		return element == null ? null : Adapters.adapt(element, IResource.class);
	}

	/**
	 * Shows the resource in the navigator; this program has none.
	 *
	 * @param resource
	 *            a resource
	 */
	public void reveal(final IResource resource) {}

}
