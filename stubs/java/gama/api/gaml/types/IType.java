// Plain stand-in for the host platform's type interface: a GAML type with its name and id. The ids are
// constants here so that the facet annotations of the statement stand-ins can name them.
package gama.api.gaml.types;

/**
 * A GAML data type.
 *
 * @param <T>
 *            the Java type of its values
 */
public interface IType<T> {

	/** Id of a facet whose value is a new identifier. */
	int ID = -201;
	/** Id of a facet whose value is a label. */
	int LABEL = -200;
	/** Id of a facet whose value is any expression. */
	int NONE = 0;
	int INT = 1;
	int FLOAT = 2;
	int BOOL = 3;
	int STRING = 4;
	int LIST = 5;
	int COLOR = 6;
	int POINT = 7;
	int MATRIX = 8;
	int PAIR = 9;
	int MAP = 10;
	int AGENT = 11;
	int FILE = 12;
	int GEOMETRY = 13;
	int SPECIES = 14;
	int GRAPH = 15;
	int CONTAINER = 16;
	int PATH = 17;
	int TOPOLOGY = 18;
	int FONT = 19;
	int DATE = 20;

	/** @return the name written in GAML, such as {@code int} or {@code list<float>} */
	String getName();

	/** @return the id of the type (of its container type for a parametric one) */
	int id();

}
