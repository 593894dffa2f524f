// Stand-in for the host's GAML compiler: services around GAML resources (here, forgetting a validation result).
package gaml.compiler.resource;

/**
 * Static services on {@link GamlResource}s.
 */
public final class GamlResourceServices {

	private GamlResourceServices() {}

	/**
	 * Forgets what the last validation of the resource found.
	 *
	 * @param resource
	 *            a GAML resource
	 */
	public static void discardValidationContext(final GamlResource resource) {
		resource.discardValidationContext();
	}
}
