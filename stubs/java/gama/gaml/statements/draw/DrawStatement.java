// Plain stand-in for the host platform's statement class of `draw`: it carries only the facets that the
// display and layer forms read from its annotation.
package gama.gaml.statements.draw;

import gama.annotations.doc;
import gama.annotations.facet;
import gama.annotations.facets;
import gama.api.gaml.types.IType;

/**
 * The {@code draw} statement: the statement drawing a geometry, an image or a text. Only its facets are declared.
 */
@facets ({
		@facet (name = "geometry", type = { IType.GEOMETRY, IType.STRING, IType.FILE, IType.NONE }, optional = false, doc = @doc ("What is drawn: a geometry, a text or an image")),
		@facet (name = "color", type = IType.COLOR, doc = @doc ("Color of the drawing")),
		@facet (name = "border", type = { IType.COLOR, IType.BOOL }, doc = @doc ("Color of the border, or false for none")),
		@facet (name = "size", type = { IType.FLOAT, IType.POINT }, doc = @doc ("Size of the drawing")),
		@facet (name = "at", type = IType.POINT, doc = @doc ("Location of the drawing")),
		@facet (name = "rotate", type = IType.FLOAT, doc = @doc ("Rotation of the drawing, in degrees")),
		@facet (name = "font", type = { IType.FONT, IType.STRING }, doc = @doc ("Font of a text")),
		@facet (name = "anchor", type = IType.POINT, doc = @doc ("Anchor of a text, relative to its location")),
		@facet (name = "width", type = IType.FLOAT, doc = @doc ("Width of the lines")),
		@facet (name = "depth", type = IType.FLOAT, doc = @doc ("Height of the extrusion in 3D")),
		@facet (name = "wireframe", type = IType.BOOL, doc = @doc ("Whether only the edges of the geometry are drawn")),
		@facet (name = "lighted", type = IType.BOOL, doc = @doc ("Whether the drawing is lit in 3D")),
		@facet (name = "perspective", type = IType.BOOL, doc = @doc ("Whether a text is drawn in perspective in 3D")) })
public final class DrawStatement {

	private DrawStatement() {}

}
