// Plain stand-in for the host platform's statement class of `mesh`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code mesh} statement: a layer drawing a field of values as a mesh. Only its facets are declared.
 */
@facets ({
		@facet (name = "source", type = { IType.MATRIX, IType.FILE }, optional = false, doc = @doc ("The values drawn: a matrix or a grid file")),
		@facet (name = "color", type = { IType.COLOR, IType.LIST }, doc = @doc ("Color of the mesh, or a list of colors for its values")),
		@facet (name = "border", type = IType.COLOR, doc = @doc ("Color of the cell borders")),
		@facet (name = "scale", type = IType.FLOAT, doc = @doc ("Vertical scale of the values")),
		@facet (name = "triangulation", type = IType.BOOL, doc = @doc ("Whether the mesh is drawn as a triangulated surface")),
		@facet (name = "grayscale", type = IType.BOOL, doc = @doc ("Whether the mesh is drawn in levels of gray")),
		@facet (name = "smooth", type = { IType.BOOL, IType.INT }, doc = @doc ("Whether the values are smoothed, or the number of smoothing passes")),
		@facet (name = "wireframe", type = IType.BOOL, doc = @doc ("Whether only the wireframe is drawn")),
		@facet (name = "text", type = IType.BOOL, doc = @doc ("Whether the values are written")),
		@facet (name = "no_data", type = IType.FLOAT, doc = @doc ("The value that stands for missing data")),
		@facet (name = "position", type = IType.POINT, doc = @doc ("Position of the upper-left corner of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "size", type = IType.POINT, doc = @doc ("Size of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "transparency", type = IType.FLOAT, doc = @doc ("Transparency of the layer, between 0 (opaque) and 1 (invisible)")),
		@facet (name = "visible", type = IType.BOOL, doc = @doc ("Whether the layer is shown")),
		@facet (name = "refresh", type = IType.BOOL, doc = @doc ("Whether the layer is redrawn at every cycle")) })
public final class MeshLayerStatement {

	private MeshLayerStatement() {}

}
