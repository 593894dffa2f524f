// Plain stand-in for the host platform's navigator resources: adapts a selected element to a workspace
// resource, and reveals a resource through what the host program registered (nothing by default).
package gama.ui.navigator.view.contents;

import java.util.function.Consumer;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;

/**
 * The resources shown in the navigator.
 */
public final class ResourceManager {

	private static final ResourceManager INSTANCE = new ResourceManager();

	private volatile Consumer<IResource> revealer = resource -> {};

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
	 * Shows the resource in the host program's navigator, if it registered one.
	 *
	 * @param resource
	 *            a resource
	 */
	public void reveal(final IResource resource) {
		if (resource != null) { revealer.accept(resource); }
	}

	/**
	 * Registers how the host program shows a resource.
	 *
	 * @param reveal
	 *            what shows a resource, or null for nothing
	 */
	public void setRevealer(final Consumer<IResource> reveal) {
		revealer = reveal == null ? resource -> {} : reveal;
	}

}
