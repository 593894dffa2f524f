// Plain stand-in for the host platform's statement class of `graphics`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code graphics} statement: a layer drawn by the statements of its body. Only its facets are declared.
 */
@facets ({
		@facet (name = "name", type = IType.LABEL, doc = @doc ("Human-readable title of the layer")),
		@facet (name = "fading", type = IType.BOOL, doc = @doc ("Whether the trace fades away")),
		@facet (name = "trace", type = { IType.BOOL, IType.INT }, doc = @doc ("Keeps the drawings of the previous cycles: true for all of them, or their number")),
		@facet (name = "position", type = IType.POINT, doc = @doc ("Position of the upper-left corner of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "size", type = IType.POINT, doc = @doc ("Size of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "transparency", type = IType.FLOAT, doc = @doc ("Transparency of the layer, between 0 (opaque) and 1 (invisible)")),
		@facet (name = "visible", type = IType.BOOL, doc = @doc ("Whether the layer is shown")),
		@facet (name = "refresh", type = IType.BOOL, doc = @doc ("Whether the layer is redrawn at every cycle")) })
public final class GraphicLayerStatement {

	private GraphicLayerStatement() {}

}
