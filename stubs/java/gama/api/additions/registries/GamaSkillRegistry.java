// Plain stand-in for the host platform's skill registry: a few skills and control architectures with
// their attributes, and the internal skill of grid cells.
package gama.api.additions.registries;

import static gama.api.compilation.descriptions.BuiltInDescriptions.constant;
import static gama.api.compilation.descriptions.BuiltInDescriptions.inherit;
import static gama.api.compilation.descriptions.BuiltInDescriptions.variable;

import gama.api.compilation.descriptions.IVariableDescription;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The skills and control architectures. The skill {@code grid}, given to grid cells, is not offered as a skill.
 */
public final class GamaSkillRegistry {

	/** The registry. */
	public static final GamaSkillRegistry INSTANCE = new GamaSkillRegistry();

	private final Map<String, List<IVariableDescription>> skills = new LinkedHashMap<>();
	private final Map<String, List<IVariableDescription>> architectures = new LinkedHashMap<>();
	private final Map<String, List<IVariableDescription>> internal = new LinkedHashMap<>();

	private GamaSkillRegistry() {
		final List<IVariableDescription> moving = inherit(null, variable("speed", "float", "init", "1.0"),
				variable("heading", "float", "init", "rnd(360.0)"), constant("destination", "point"));
		skills.put("moving", moving);
		skills.put("moving3D", inherit(moving, variable("pitch", "float"), variable("roll", "float")));
		skills.put("communicating",
				inherit(null, constant("conversations", "list"), constant("mailbox", "list")));
		architectures.put("reflex", List.of());
		architectures.put("fsm", inherit(null, variable("state", "string")));
		architectures.put("weighted_tasks", List.of());
		architectures.put("simple_bdi", List.of());
		internal.put("grid",
				inherit(null, constant("grid_x", "int"), constant("grid_y", "int"), variable("grid_value", "float"),
						variable("color", "rgb", "init", "#white"), constant("neighbors", "list<agent>")));
	}

	/** @return the names of the skills a species may use */
	public Collection<String> getSkillNames() {
		return List.copyOf(skills.keySet());
	}

	/** @return the names of the control architectures */
	public Collection<String> getArchitectureNames() {
		return List.copyOf(architectures.keySet());
	}

	/**
	 * @param name
	 *            the name of a skill, of a control architecture or {@code grid}
	 * @return its attributes, inherited ones included; none for an unknown name
	 */
	public Collection<IVariableDescription> getEffectiveVariablesForSkill(final String name) {
		for (final Map<String, List<IVariableDescription>> map : List.of(skills, architectures, internal)) {
			final List<IVariableDescription> result = map.get(name);
			if (result != null) return result;
		}
		return List.of();
	}

}
