// Plain stand-in for the host platform's icons: each named icon is a blank (transparent) 16x16
// placeholder image, made once per name and disposed with the display.
package gama.ui.shared.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * An icon, known by its name (such as {@code markers/marker.error}).
 */
public final class GamaIcon {

	private static final int SIZE = 16;
	private static final Map<String, GamaIcon> ICONS = new ConcurrentHashMap<>();

	private final String name;
	private Image image;

	private GamaIcon(final String name) {
		this.name = name;
	}

	/**
	 * @param name
	 *            the name of the icon
	 * @return the icon of that name
	 */
	public static GamaIcon named(final String name) {
		return ICONS.computeIfAbsent(name, GamaIcon::new);
	}

	/** @return the name of the icon */
	public String getName() { return name; }

	/** @return the image of the icon, made on the current display (UI thread only) */
	public synchronized Image image() {
		if (image == null || image.isDisposed()) {
			final Display display = Display.getCurrent() == null ? Display.getDefault() : Display.getCurrent();
			final ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			data.alphaData = new byte[SIZE * SIZE];
			final Image made = new Image(display, data);
			display.disposeExec(made::dispose);
			image = made;
		}
		return image;
	}

}
