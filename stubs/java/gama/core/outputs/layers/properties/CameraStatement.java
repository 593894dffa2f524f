// Plain stand-in for the host platform's statement class of `camera`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers.properties;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code camera} statement: a named camera of a 3D display. Only its facets are declared.
 */
@facets ({
		@facet (name = "name", type = IType.STRING, optional = false, doc = @doc ("Name of the camera")),
		@facet (name = "location", type = { IType.POINT, IType.STRING }, doc = @doc ("Location of the camera, or the name of a preset")),
		@facet (name = "target", type = IType.POINT, doc = @doc ("The point the camera looks at")),
		@facet (name = "distance", type = IType.FLOAT, doc = @doc ("Distance between the camera and its target")),
		@facet (name = "lens", type = IType.INT, doc = @doc ("Field of view of the camera, in degrees")),
		@facet (name = "locked", type = IType.BOOL, doc = @doc ("Whether the user can move the camera")),
		@facet (name = "dynamic", type = IType.BOOL, doc = @doc ("Whether the camera is recomputed at each cycle")) })
public final class CameraStatement {

	private CameraStatement() {}

}
