// Plain stand-in for the host platform's type registry: the built-in GAML types by id and by name.
package gama.api.gaml.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in GAML types.
 */
public final class Types {

	/** One built-in or parametric type; its text is its name. */
	private record BuiltInType(int id, String name) implements IType<Object> {

		@Override
		public String getName() { return name; }

		@Override
		public String toString() { return name; }
	}

	private static final Map<Integer, IType<?>> BY_ID = new LinkedHashMap<>();
	private static final Map<String, IType<?>> BY_NAME = new LinkedHashMap<>();

	static {
		register(IType.NONE, "unknown");
		register(IType.INT, "int");
		register(IType.FLOAT, "float");
		register(IType.BOOL, "bool");
		register(IType.STRING, "string");
		register(IType.LIST, "list");
		register(IType.COLOR, "rgb");
		register(IType.POINT, "point");
		register(IType.MATRIX, "matrix");
		register(IType.PAIR, "pair");
		register(IType.MAP, "map");
		register(IType.AGENT, "agent");
		register(IType.FILE, "file");
		register(IType.GEOMETRY, "geometry");
		register(IType.SPECIES, "species");
		register(IType.GRAPH, "graph");
		register(IType.CONTAINER, "container");
		register(IType.PATH, "path");
		register(IType.TOPOLOGY, "topology");
		register(IType.FONT, "font");
		register(IType.DATE, "date");
	}

	private Types() {}

	private static void register(final int id, final String name) {
		final IType<?> type = new BuiltInType(id, name);
		BY_ID.put(id, type);
		BY_NAME.put(name, type);
	}

	/**
	 * @param id
	 *            a type id
	 * @return the built-in type with this id, or null
	 */
	public static IType<?> get(final int id) {
		return BY_ID.get(id);
	}

	/**
	 * @param name
	 *            a type name, possibly parametric such as {@code list<point>}
	 * @return the built-in type of that name, or a parametric type named so whose id is its container's; null when
	 *         the base name is unknown
	 */
	public static IType<?> get(final String name) {
		final IType<?> type = BY_NAME.get(name);
		if (type != null) return type;
		final int bracket = name.indexOf('<');
		final IType<?> base = bracket < 0 ? null : BY_NAME.get(name.substring(0, bracket).trim());
		return base == null ? null : new BuiltInType(base.id(), name);
	}

	/** @return the names of the built-in types */
	public static List<String> getTypeNames() {
		return new ArrayList<>(BY_NAME.keySet());
	}

}
