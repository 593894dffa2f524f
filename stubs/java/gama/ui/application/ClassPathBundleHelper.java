// Plain stand-in, part of the host program: tells the embedded OSGi framework which bundle a class
// belongs to. Every class is loaded from the class path, so a class belongs to the bundle installed
// from the jar (or folder) that holds it.
package gama.ui.application;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Maps a class to the bundle that {@link EmbeddedPlatform} installed from the class-path entry holding it. Registered
 * in {@code META-INF/services}, it is what makes {@code FrameworkUtil.getBundle(Class)} work for classes that the
 * application class loader defined.
 */
public final class ClassPathBundleHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(final Class<?> classFromBundle) {
		return Optional.ofNullable(EmbeddedPlatform.bundleOf(classFromBundle));
	}

}
