// Plain stand-in for the host platform's menu helpers: adds a push item to a menu.
package gama.ui.shared.menus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Helpers to build menus.
 */
public final class GamaMenu {

	private GamaMenu() {}

	/**
	 * Adds a push item at the end of a menu.
	 *
	 * @param menu
	 *            the menu
	 * @param label
	 *            the text of the item
	 * @param listener
	 *            called when the item is selected
	 * @param image
	 *            the image of the item, or null
	 * @return the item
	 */
	public static MenuItem action(final Menu menu, final String label, final Listener listener, final Image image) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		if (image != null) { item.setImage(image); }
		item.addListener(SWT.Selection, listener);
		return item;
	}

}
