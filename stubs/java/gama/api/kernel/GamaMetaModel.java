// Plain stand-in for the host platform's meta-model: a small fixed set of built-in species with their
// attributes (agent, model, experiment, graph_node, graph_edge) and the root of classes.
package gama.api.kernel;

import static gama.api.compilation.descriptions.BuiltInDescriptions.constant;
import static gama.api.compilation.descriptions.BuiltInDescriptions.inherit;
import static gama.api.compilation.descriptions.BuiltInDescriptions.variable;

import gama.api.compilation.descriptions.BuiltInDescriptions.Species;
import gama.api.compilation.descriptions.IClassDescription;
import gama.api.compilation.descriptions.ISpeciesDescription;
import gama.api.compilation.descriptions.IVariableDescription;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in species.
 */
public final class GamaMetaModel {

	private static final Map<String, ISpeciesDescription> SPECIES = new LinkedHashMap<>();

	/** The root of classes: it declares no attribute. */
	private static final IClassDescription OBJECT = new Species("object", List.of(), false, false);

	static {
		final List<IVariableDescription> agent = inherit(null, variable("name", "string"),
				variable("location", "point"), variable("shape", "geometry"), constant("peers", "list<agent>"),
				constant("host", "agent"));
		add(new Species("agent", agent, false, false));
		add(new Species("model", inherit(agent, variable("step", "float", "init", "1.0"), constant("cycle", "int"),
				constant("time", "float"), variable("seed", "float"), variable("starting_date", "date"),
				constant("current_date", "date")), true, false));
		add(new Species("experiment", inherit(agent, variable("minimum_cycle_duration", "float", "init", "0.0"),
				variable("seed", "float"), constant("project_path", "string")), false, true));
		add(new Species("graph_node", inherit(agent, constant("my_graph", "graph")), false, false));
		add(new Species("graph_edge", inherit(agent, variable("source", "agent"), variable("target", "agent")), false,
				false));
	}

	private GamaMetaModel() {}

	private static void add(final ISpeciesDescription species) {
		SPECIES.put(species.getName(), species);
	}

	/** @return the built-in species, models and experiments included */
	public static Collection<ISpeciesDescription> getAllSpeciesDescriptions() {
		return List.copyOf(SPECIES.values());
	}

	/**
	 * @param name
	 *            a species name
	 * @return the built-in species of that name, or null
	 */
	public static ISpeciesDescription getSpeciesDescription(final String name) {
		return name == null ? null : SPECIES.get(name);
	}

	/** @return the description of {@code object}, the root of classes */
	public static IClassDescription getObjectClassDescription() {
		return OBJECT;
	}

}
