// Stand-in for the host's GAML compiler: the index of which GAML file imports which.
package gaml.compiler.indexer;

import gaml.compiler.resource.GamlResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;

/**
 * Keeps, for each indexed resource URI, the URIs of the files it imports.
 */
public final class GamlResourceIndexer {

	private static final Map<URI, List<URI>> IMPORTS = new ConcurrentHashMap<>();

	private GamlResourceIndexer() {}

	/**
	 * Indexes the current imports of the resource, replacing what was indexed for its URI.
	 *
	 * @param resource
	 *            a GAML resource; one without a URI is not indexed
	 */
	public static void updateImports(final GamlResource resource) {
		if (resource.getURI() == null)
			return;
		final List<URI> imports = resource.getImportedURIs();
		if (imports.isEmpty()) {
			IMPORTS.remove(resource.getURI());
		} else {
			IMPORTS.put(resource.getURI(), imports);
		}
	}
}
