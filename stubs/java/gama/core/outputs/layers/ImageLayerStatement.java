// Plain stand-in for the host platform's statement class of `image`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.core.outputs.layers;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code image} statement: a layer drawing an image. Only its facets are declared.
 */
@facets ({
		@facet (name = "name", type = { IType.STRING, IType.FILE }, doc = @doc ("The image file or its path")),
		@facet (name = "color", type = IType.COLOR, doc = @doc ("Color applied to the image")),
		@facet (name = "position", type = IType.POINT, doc = @doc ("Position of the upper-left corner of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "size", type = IType.POINT, doc = @doc ("Size of the layer, relative to the display (from 0 to 1) or in model units")),
		@facet (name = "transparency", type = IType.FLOAT, doc = @doc ("Transparency of the layer, between 0 (opaque) and 1 (invisible)")),
		@facet (name = "visible", type = IType.BOOL, doc = @doc ("Whether the layer is shown")),
		@facet (name = "refresh", type = IType.BOOL, doc = @doc ("Whether the layer is redrawn at every cycle")) })
public final class ImageLayerStatement {

	private ImageLayerStatement() {}

}
