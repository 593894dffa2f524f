// Plain stand-in for the host platform's statement class of `display`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code display} statement: a display output, with its layers. Only its facets are declared.
 */
@facets ({
		@facet (name = "name", type = IType.ID, optional = false, doc = @doc ("Identifier of the display")),
		@facet (name = "type", type = IType.ID, doc = @doc ("The renderer: java2D (2D) or opengl (3D)")),
		@facet (name = "title", type = IType.STRING, doc = @doc ("Title shown on the display's view")),
		@facet (name = "virtual", type = IType.BOOL, doc = @doc ("A virtual display is not shown; it only serves as a parent of other displays")),
		@facet (name = "parent", type = IType.ID, doc = @doc ("The display this one inherits its layers and facets from")),
		@facet (name = "refresh", type = IType.BOOL, doc = @doc ("Whether the display is refreshed at each cycle (or when the condition is true)")),
		@facet (name = "autosave", type = { IType.BOOL, IType.POINT, IType.STRING }, doc = @doc ("Saves a snapshot of the display at each cycle: true, a size, or a file name")),
		@facet (name = "antialias", type = IType.BOOL, doc = @doc ("Whether the drawings are antialiased")),
		@facet (name = "fullscreen", type = IType.BOOL, doc = @doc ("Whether the display opens full screen")),
		@facet (name = "background", type = IType.COLOR, doc = @doc ("Background color of the display")),
		@facet (name = "toolbar", type = { IType.BOOL, IType.COLOR }, doc = @doc ("Whether the display's toolbar is shown (or its color)")),
		@facet (name = "light", type = IType.BOOL, doc = @doc ("Whether the default light is on (3D only)")),
		@facet (name = "axes", type = IType.BOOL, doc = @doc ("Whether the axes of the world are drawn (3D only)")),
		@facet (name = "draw_env", type = IType.BOOL, internal = true, doc = @doc ("Former name of axes")),
		@facet (name = "keystone", type = IType.CONTAINER, doc = @doc ("The four corners of a keystone deformation (3D only)")),
		@facet (name = "camera", type = IType.STRING, doc = @doc ("The camera used at start: \"default\" or the name of a camera or of a preset (3D only)")),
		@facet (name = "z_near", type = IType.FLOAT, doc = @doc ("Distance of the near clipping plane (3D only)")),
		@facet (name = "z_far", type = IType.FLOAT, doc = @doc ("Distance of the far clipping plane (3D only)")) })
public final class LayeredDisplayOutput {

	// This stub cannot be instantiated and has no behaviour beyond the facet annotation above it;
	// the host's class is instead built from the compiled description of each display statement
	// and manages that display's layers.
	private LayeredDisplayOutput() {}

}
