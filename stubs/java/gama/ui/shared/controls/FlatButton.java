// Plain stand-in for the host platform's flat button: an SWT control drawing a colored rounded button
// with an image and a text. A left click released over it, the space or return key, or an SWT.MouseUp or
// SWT.Selection event sent with notifyListeners calls its selection listener.
package gama.ui.shared.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A flat, colored push button.
 */
public class FlatButton extends Canvas {

	private static final int PADDING = 6;
	private static final int GAP = 4;
	private static final int ARC = 6;
	/** Space left on each side of the drawn button, so that adjacent buttons do not touch. */
	private static final int MARGIN = 2;

	private final Color color;
	private String text = "";
	private Image image;
	private int height = 20;
	private Listener selectionListener;
	private boolean hovered;
	private boolean pressed;

	/**
	 * @param parent
	 *            the parent
	 * @param color
	 *            the color of the button
	 */
	protected FlatButton(final Composite parent, final Color color) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.color = color == null ? getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) : color;
		addListener(SWT.Paint, event -> paint(event.gc));
		addListener(SWT.MouseEnter, event -> { hovered = true; redraw(); });
		addListener(SWT.MouseExit, event -> { hovered = false; pressed = false; redraw(); });
		addListener(SWT.MouseDown, event -> {
			if (event.button == 1) { pressed = true; redraw(); }
		});
		addListener(SWT.MouseUp, event -> {
			pressed = false;
			if (!isDisposed()) { redraw(); }
			final Point size = getSize();
			// A programmatic MouseUp has button 0 and lies at (0, 0).
			if (event.button <= 1 && event.x >= 0 && event.y >= 0 && event.x <= size.x && event.y <= size.y) {
				select(event);
			}
		});
		addListener(SWT.KeyDown, event -> {
			if (event.character == ' ' || event.character == SWT.CR) { select(event); }
		});
		addListener(SWT.Selection, this::select);
	}

	/**
	 * @param parent
	 *            the parent
	 * @param color
	 *            the color of the button
	 * @param text
	 *            its text
	 * @return a new button
	 */
	public static FlatButton button(final Composite parent, final Color color, final String text) {
		final FlatButton button = new FlatButton(parent, color);
		button.setText(text);
		return button;
	}

	/**
	 * @param newHeight
	 *            the height of the button
	 * @return this button
	 */
	public FlatButton withHeight(final int newHeight) {
		height = newHeight;
		return this;
	}

	/**
	 * @param newText
	 *            the text shown
	 */
	public void setText(final String newText) {
		checkWidget();
		text = newText == null ? "" : newText;
		redraw();
	}

	/** @return the text shown */
	public String getText() {
		checkWidget();
		return text;
	}

	/**
	 * @param newImage
	 *            the image shown before the text, or null
	 */
	public void setImage(final Image newImage) {
		checkWidget();
		image = newImage;
		redraw();
	}

	/**
	 * @param listener
	 *            called on each click, in place of the previous one
	 */
	public void setSelectionListener(final Listener listener) {
		checkWidget();
		selectionListener = listener;
	}

	@Override
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		checkWidget();
		final GC gc = new GC(this);
		final Point extent;
		try {
			extent = text.isEmpty() ? new Point(0, 0) : gc.textExtent(text);
		} finally {
			gc.dispose();
		}
		int width = 2 * (MARGIN + PADDING) + extent.x;
		if (image != null) { width += image.getBounds().width + (text.isEmpty() ? 0 : GAP); }
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	private void select(final Event event) {
		if (!isDisposed() && selectionListener != null) { selectionListener.handleEvent(event); }
	}

	private void paint(final GC gc) {
		final Rectangle area = getClientArea();
		gc.setAntialias(SWT.ON);
		final RGB rgb = color.getRGB();
		final Color fill = pressed ? blend(rgb, 0, 0.25) : hovered ? blend(rgb, 255, 0.2) : color;
		gc.setBackground(fill);
		// The parent may make the control taller than the button: the button is drawn centered.
		final int drawn = Math.min(height, area.height);
		final int top = (area.height - drawn) / 2;
		gc.fillRoundRectangle(MARGIN, top, area.width - 2 * MARGIN, drawn, ARC, ARC);
		int x = MARGIN + PADDING;
		if (image != null) {
			final Rectangle bounds = image.getBounds();
			gc.drawImage(image, x, top + (drawn - bounds.height) / 2);
			x += bounds.width + GAP;
		}
		if (!text.isEmpty()) {
			final RGB shown = fill.getRGB();
			final boolean light = 0.299 * shown.red + 0.587 * shown.green + 0.114 * shown.blue > 150;
			gc.setForeground(getDisplay().getSystemColor(light ? SWT.COLOR_BLACK : SWT.COLOR_WHITE));
			gc.drawText(text, x, top + (drawn - gc.textExtent(text).y) / 2, true);
		}
	}

	private static Color blend(final RGB rgb, final int towards, final double ratio) {
		return new Color((int) (rgb.red + (towards - rgb.red) * ratio), (int) (rgb.green + (towards - rgb.green) * ratio),
				(int) (rgb.blue + (towards - rgb.blue) * ratio));
	}

}
