// Plain stand-in, part of the host program: starts an embedded Equinox framework in this JVM so that
// the real workspace (org.eclipse.core.resources) and Platform.getBundle work outside an Eclipse
// application. Every class still comes from the class path; the bundles are installed from the
// class-path jars that hold them.
package gama.ui.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The embedded OSGi platform of the host program. {@link #start(Path)} starts Equinox in-process with the given
 * folder as the workspace (its instance area), installs and starts the run-time bundles the workspace needs plus the
 * directory bundle {@code gama.ui.navigator} (found on the class path), then opens each sub-folder of the workspace
 * folder as a project. There is one instance area per JVM: later calls with the same folder only refresh, a call with
 * another folder fails. {@link #shutdown()} saves the workspace and stops the framework. The framework keeps the
 * JVM alive until then, so a program calls it in a {@code finally}; it also runs from a shutdown hook when
 * {@code System.exit} is called with the platform still running.
 */
public final class EmbeddedPlatform {

	/** Symbolic names of the run-time bundles, in start order (Declarative Services before core.resources). */
	private static final List<String> BUNDLES = List.of("org.osgi.util.function", "org.osgi.util.promise",
			"org.osgi.service.component", "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.equinox.registry", "org.osgi.service.prefs", "org.eclipse.equinox.preferences",
			"org.eclipse.equinox.app", "org.eclipse.core.contenttype", "org.eclipse.core.jobs",
			"org.eclipse.core.runtime", "org.eclipse.core.expressions", "org.eclipse.core.filesystem",
			"org.eclipse.core.resources");

	/** The directory bundle of the navigator templates, a class-path resource folder. */
	private static final String NAVIGATOR = "gama.ui.navigator";

	/** Where the navigator bundle lies on the class path. */
	private static final String NAVIGATOR_FOLDER = "bundles/" + NAVIGATOR;

	/** Installed bundles by the real path of the class-path entry they were installed from. */
	private static final Map<Path, Bundle> BY_ENTRY = new ConcurrentHashMap<>();

	private static Path workspace;
	private static Path configuration;
	private static boolean stopped;

	private EmbeddedPlatform() {}

	/**
	 * Starts the platform on a fresh temporary workspace folder, or returns the folder of the running one.
	 *
	 * @return the workspace folder in use
	 */
	public static synchronized Path start() {
		if (workspace != null) return workspace;
		try {
			return start(Files.createTempDirectory("workspace"));
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Starts the platform with the given folder as its workspace, then opens each of its sub-folders as a project and
	 * refreshes the workspace. When the platform already runs on this folder, only opens and refreshes.
	 *
	 * @param workspaceFolder
	 *            the workspace folder, created if missing
	 * @return the workspace folder in use
	 * @throws IllegalStateException
	 *             when the platform runs on another folder, was shut down, or cannot start
	 */
	public static synchronized Path start(final Path workspaceFolder) {
		final Path folder = realFolder(workspaceFolder);
		if (workspace != null) {
			if (!workspace.equals(folder)) throw new IllegalStateException(
					"The platform already runs on " + workspace + " (one instance area per JVM), not on " + folder);
			refresh();
			return workspace;
		}
		if (stopped) throw new IllegalStateException("The platform was shut down and cannot start again in this JVM");
		try {
			configuration = Files.createTempDirectory("platform-configuration");
			final Map<String, String> properties = new HashMap<>();
			properties.put("osgi.instance.area", folder.toUri().toString());
			properties.put("osgi.configuration.area", configuration.toUri().toString());
			properties.put("osgi.user.area", configuration.resolve("user").toUri().toString());
			properties.put("org.osgi.framework.bootdelegation", "*");
			properties.put("osgi.parentClassloader", "app");
			properties.put("osgi.clean", "true");
			properties.put("eclipse.ignoreApp", "true");
			properties.put("osgi.noShutdown", "true");
			EclipseStarter.setInitialProperties(properties);
			final BundleContext context = EclipseStarter.startup(new String[0], null);
			workspace = folder;
			Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedPlatform::shutdown, "platform shutdown"));
			final Bundle system = context.getBundle(0);
			final Path frameworkEntry = entryOf(EclipseStarter.class);
			if (frameworkEntry != null) { BY_ENTRY.put(frameworkEntry, system); }
			final Map<String, Path> entries = classPathBundles();
			final List<Bundle> bundles = new ArrayList<>();
			for (final String name : BUNDLES) {
				final Path entry = entries.get(name);
				if (entry == null) throw new IllegalStateException("Bundle " + name + " is not on the class path");
				bundles.add(install(context, entry));
			}
			bundles.add(install(context, navigatorFolder()));
			system.adapt(FrameworkWiring.class).resolveBundles(bundles);
			for (final Bundle bundle : bundles) { bundle.start(); }
		} catch (final Exception e) {
			if (workspace == null) throw new IllegalStateException("Cannot start the embedded platform", e);
			shutdown();
			throw new IllegalStateException("Cannot start the embedded platform", e);
		}
		refresh();
		return workspace;
	}

	/**
	 * Opens each sub-folder of the workspace folder as a project (creating the project when the workspace does not know
	 * it yet), then refreshes the whole workspace from the disk. Hidden folders ({@code .metadata}...) are skipped.
	 */
	public static synchronized void refresh() {
		if (workspace == null) throw new IllegalStateException("The platform does not run");
		final IWorkspace ws = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot root = ws.getRoot();
		try {
			ws.run(monitor -> {
				try (DirectoryStream<Path> folders = Files.newDirectoryStream(workspace, Files::isDirectory)) {
					for (final Path folder : folders) {
						final String name = folder.getFileName().toString();
						if (name.startsWith(".") || !ws.validateName(name, IResource.PROJECT).isOK()) { continue; }
						final IProject project = root.getProject(name);
						if (!project.exists()) { project.create(monitor); }
						if (!project.isOpen()) { project.open(monitor); }
					}
				} catch (final IOException e) {
					throw new CoreException(Status.error("Cannot list " + workspace, e));
				}
				root.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			}, null);
		} catch (final CoreException e) {
			throw new IllegalStateException(e.getStatus().getMessage(), e);
		}
	}

	/**
	 * Saves the workspace (its markers included) and stops the framework, which closes it. Does nothing when the
	 * platform does not run. The platform cannot start again in the same JVM.
	 */
	public static synchronized void shutdown() {
		if (workspace == null) return;
		try {
			try {
				ResourcesPlugin.getWorkspace().save(true, null);
			} finally {
				EclipseStarter.shutdown();
			}
		} catch (final Exception e) {
			System.err.println("Embedded platform shutdown: " + e);
		} finally {
			workspace = null;
			stopped = true;
			BY_ENTRY.clear();
			deleteQuietly(configuration);
		}
	}

	/** @return the bundle installed from the class-path entry that holds the class, or null */
	static Bundle bundleOf(final Class<?> type) {
		if (BY_ENTRY.isEmpty()) return null;
		final Path entry = entryOf(type);
		return entry == null ? null : BY_ENTRY.get(entry);
	}

	private static Bundle install(final BundleContext context, final Path entry) throws BundleException {
		final Bundle bundle = context.installBundle("reference:" + entry.toUri());
		BY_ENTRY.put(entry, bundle);
		return bundle;
	}

	/** @return the real path of the jar or folder a class was loaded from, or null */
	private static Path entryOf(final Class<?> type) {
		final CodeSource source = type.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) return null;
		try {
			return Path.of(source.getLocation().toURI()).toRealPath();
		} catch (final URISyntaxException | IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/** @return the class-path jars and folders that are bundles, by symbolic name */
	private static Map<String, Path> classPathBundles() throws IOException {
		final Map<String, Path> result = new LinkedHashMap<>();
		final Enumeration<URL> manifests = EmbeddedPlatform.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		for (final URL url : Collections.list(manifests)) {
			final String name;
			try (InputStream input = url.openStream()) {
				name = new Manifest(input).getMainAttributes().getValue("Bundle-SymbolicName");
			}
			if (name == null) { continue; }
			final Path entry = entryOf(url);
			if (entry != null) { result.putIfAbsent(name.split(";")[0].trim(), entry); }
		}
		return result;
	}

	/** @return the jar or folder holding a {@code META-INF/MANIFEST.MF} resource, or null */
	private static Path entryOf(final URL manifest) {
		try {
			return switch (manifest.getProtocol()) {
				case "jar" -> {
					final String spec = manifest.getPath();
					yield Path.of(new URI(spec.substring(0, spec.indexOf("!/")))).toRealPath();
				}
				case "file" -> Path.of(manifest.toURI()).getParent().getParent().toRealPath();
				default -> null;
			};
		} catch (final URISyntaxException | IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/** @return the folder of the navigator bundle, a class-path resource folder */
	private static Path navigatorFolder() throws IOException, URISyntaxException {
		final URL manifest = EmbeddedPlatform.class.getClassLoader().getResource(NAVIGATOR_FOLDER + "/META-INF/MANIFEST.MF");
		if (manifest == null || !"file".equals(manifest.getProtocol()))
			throw new IllegalStateException("The bundle " + NAVIGATOR + " is not a folder of the class path");
		return Path.of(manifest.toURI()).getParent().getParent().toRealPath();
	}

	private static Path realFolder(final Path folder) {
		try {
			Files.createDirectories(folder);
			return folder.toRealPath();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void deleteQuietly(final Path folder) {
		if (folder == null) return;
		try {
			Files.walkFileTree(folder, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes)
						throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (final IOException e) {
			// Left in the temporary folder.
		}
	}
}
