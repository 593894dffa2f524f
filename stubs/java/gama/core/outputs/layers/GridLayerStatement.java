// Plain stand-in for the host platform's statement class of `grid`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code grid} statement: a layer drawing the cells of a grid. Only its facets are declared.
 */
@facets ({
		@facet (name = "species", type = IType.SPECIES, optional = false, doc = @doc ("The grid species drawn")),
		@facet (name = "border", type = IType.COLOR, doc = @doc ("Color of the cell borders")),
		@facet (name = "elevation", type = { IType.MATRIX, IType.FLOAT, IType.BOOL }, doc = @doc ("Elevation of the cells in 3D: a matrix, a value, or true for grid_value")),
		@facet (name = "texture", type = IType.FILE, doc = @doc ("Image file drawn over the grid in 3D")),
		@facet (name = "triangulation", type = IType.BOOL, doc = @doc ("Whether the elevation is drawn as a triangulated surface")),
		@facet (name = "wireframe", type = IType.BOOL, doc = @doc ("Whether only the wireframe of the elevation is drawn")),
		@facet (name = "grayscale", type = IType.BOOL, doc = @doc ("Whether the elevation is drawn in levels of gray")),
		@facet (name = "smooth", type = IType.BOOL, doc = @doc ("Whether the elevation is smoothed")),
		@facet (name = "text", type = IType.BOOL, doc = @doc ("Whether the value of each cell is written")),
		@facet (name = "selectable", type = IType.BOOL, doc = @doc ("Whether the cells can be inspected from the display")),
		@facet (name = "position", type = IType.POINT, doc = @doc ("Position of the upper-left corner of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "size", type = IType.POINT, doc = @doc ("Size of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "transparency", type = IType.FLOAT, doc = @doc ("Transparency of the layer, between 0 (opaque) and 1 (invisible)")),
		@facet (name = "visible", type = IType.BOOL, doc = @doc ("Whether the layer is shown")),
		@facet (name = "refresh", type = IType.BOOL, doc = @doc ("Whether the layer is redrawn at every cycle")) })
public final class GridLayerStatement {

	private GridLayerStatement() {}

}
