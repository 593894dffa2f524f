// Plain stand-in for the host platform's statement class of `rotation`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers.properties;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code rotation} statement: the rotation of a 3D display. Only its facets are declared.
 */
@facets ({
		@facet (name = "angle", type = IType.FLOAT, optional = false, doc = @doc ("Angle of the rotation, in degrees")),
		@facet (name = "axis", type = IType.POINT, doc = @doc ("Axis of the rotation")),
		@facet (name = "location", type = IType.POINT, doc = @doc ("Center of the rotation")),
		@facet (name = "dynamic", type = IType.BOOL, doc = @doc ("Whether the rotation is recomputed at each cycle")) })
public final class RotationStatement {

	private RotationStatement() {}

}
