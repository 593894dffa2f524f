// Plain stand-in for the host platform's colors of the user interface: only the color of the buttons
// that run experiments. Colors made without a device need no disposal.
package gama.ui.shared.resources;

import org.eclipse.swt.graphics.Color;

/**
 * Colors of the user interface.
 */
public interface IGamaColors {

	/** The color of the buttons that run experiments (and of a model without errors). */
	Color OK = new Color(70, 150, 85);

	/** The color of the status of a model in error. */
	Color ERROR = new Color(200, 60, 60);

}
