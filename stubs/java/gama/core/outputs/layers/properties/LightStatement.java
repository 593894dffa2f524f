// Plain stand-in for the host platform's statement class of `light`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers.properties;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code light} statement: a light of a 3D display. Only its facets are declared.
 */
@facets ({
		@facet (name = "name", type = IType.STRING, optional = false, doc = @doc ("Name of the light")),
		@facet (name = "type", type = IType.STRING, doc = @doc ("Kind of light: direction, point or spot")),
		@facet (name = "location", type = IType.POINT, doc = @doc ("Location of the light")),
		@facet (name = "direction", type = IType.POINT, doc = @doc ("Direction of the light")),
		@facet (name = "intensity", type = { IType.COLOR, IType.INT }, doc = @doc ("Intensity of the light: a color or a gray level")),
		@facet (name = "angle", type = IType.FLOAT, doc = @doc ("Angle of a spot light, in degrees")),
		@facet (name = "active", type = IType.BOOL, doc = @doc ("Whether the light is on")),
		@facet (name = "show", type = IType.BOOL, doc = @doc ("Whether the light is drawn")),
		@facet (name = "dynamic", type = IType.BOOL, doc = @doc ("Whether the light is recomputed at each cycle")) })
public final class LightStatement {

	private LightStatement() {}

}
