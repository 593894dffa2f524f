// Plain stand-in for the host platform's view toolbar: a composite holding a left and a right SWT tool
// bar. Buttons are FlatButtons placed in tool items; the left bar takes the width the right one leaves.
package gama.ui.shared.views.toolbar;

import gama.ui.shared.controls.FlatButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A toolbar made of two tool bars, one on the left ({@link SWT#LEFT}) and one on the right ({@link SWT#RIGHT}). The
 * buttons are {@link FlatButton}s, the controls of their tool items. Other children of the composite are not laid out.
 */
public class GamaToolbar2 extends Composite {

	private final ToolBar left;
	private final ToolBar right;

	/** Places the left bar on the width the right bar leaves, the right bar at the end. */
	private final class ToolbarLayout extends Layout {

		@Override
		protected Point computeSize(final Composite composite, final int wHint, final int hHint,
				final boolean flushCache) {
			final Point l = left.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			final Point r = right.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			return new Point(wHint == SWT.DEFAULT ? l.x + r.x : wHint,
					hHint == SWT.DEFAULT ? Math.max(l.y, r.y) : hHint);
		}

		@Override
		protected void layout(final Composite composite, final boolean flushCache) {
			final Rectangle area = composite.getClientArea();
			final int rightWidth = Math.min(area.width, right.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x);
			left.setBounds(area.x, area.y, area.width - rightWidth, area.height);
			right.setBounds(area.x + area.width - rightWidth, area.y, rightWidth, area.height);
		}
	}

	/**
	 * @param parent
	 *            the parent
	 * @param style
	 *            the style of the composite
	 */
	public GamaToolbar2(final Composite parent, final int style) {
		super(parent, style);
		left = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL);
		right = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL);
		setLayout(new ToolbarLayout());
	}

	/**
	 * @param side
	 *            {@link SWT#LEFT} or {@link SWT#RIGHT}
	 * @return the tool bar of that side
	 */
	public ToolBar getToolbar(final int side) {
		return side == SWT.RIGHT ? right : left;
	}

	/**
	 * Adds a button at the end of a side.
	 *
	 * @param color
	 *            the color of the button
	 * @param text
	 *            its text
	 * @param image
	 *            its image, or null
	 * @param listener
	 *            called when it is clicked
	 * @param height
	 *            its height
	 * @param side
	 *            {@link SWT#LEFT} or {@link SWT#RIGHT}
	 * @return the tool item, whose control is the {@link FlatButton}
	 */
	public ToolItem button(final Color color, final String text, final Image image, final Listener listener,
			final int height, final int side) {
		final FlatButton button = FlatButton.button(getToolbar(side), color, text).withHeight(height);
		button.setImage(image);
		button.setSelectionListener(listener);
		return item(button, side);
	}

	/**
	 * Adds a button meant to open a menu; the caller gives it its selection listener.
	 *
	 * @param color
	 *            the color of the button
	 * @param text
	 *            its text
	 * @param side
	 *            {@link SWT#LEFT} or {@link SWT#RIGHT}
	 * @return the tool item, whose control is the {@link FlatButton}
	 */
	public ToolItem menuButton(final Color color, final String text, final int side) {
		return item(FlatButton.button(getToolbar(side), color, text), side);
	}

	/**
	 * Removes (and disposes with their controls) the items of a side that come after the first ones.
	 *
	 * @param side
	 *            {@link SWT#LEFT} or {@link SWT#RIGHT}
	 * @param kept
	 *            the number of leading items kept
	 */
	public void wipe(final int side, final int kept) {
		final ToolItem[] items = getToolbar(side).getItems();
		for (int i = Math.max(0, kept); i < items.length; i++) {
			final Control control = items[i].getControl();
			items[i].dispose();
			if (control != null && !control.isDisposed()) { control.dispose(); }
		}
	}

	/** @return the width the left tool bar can use: the width of the toolbar less the one of the right bar */
	public int getAvailableLeftWidth() {
		final int width = getClientArea().width - right.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		return Math.max(0, width);
	}

	/** Sizes the items of both bars to their controls and lays the toolbar out again. */
	public void normalizeToolbars() {
		for (final ToolBar bar : new ToolBar[] { left, right }) {
			for (final ToolItem item : bar.getItems()) {
				final Control control = item.getControl();
				if (control != null && !control.isDisposed()) { fit(item, control); }
			}
		}
		layout(true, true);
	}

	private ToolItem item(final Control control, final int side) {
		final ToolItem item = new ToolItem(getToolbar(side), SWT.SEPARATOR);
		item.setControl(control);
		// A separator item shows no tooltip of its own: its control shows the one the item has.
		control.addListener(SWT.MouseEnter, event -> control.setToolTipText(item.getToolTipText()));
		fit(item, control);
		return item;
	}

	private static void fit(final ToolItem item, final Control control) {
		item.setWidth(control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
	}

}
