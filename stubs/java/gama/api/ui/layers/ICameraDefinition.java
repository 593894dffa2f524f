// Plain stand-in for the host platform's camera definition: the names of the camera presets.
package gama.api.ui.layers;

/**
 * A camera of a 3D display.
 */
public interface ICameraDefinition {

	/** The names of the preset camera positions. */
	String[] PRESETS = { "from_above", "from_front", "from_left", "from_right", "from_up_front", "isometric" };

}
