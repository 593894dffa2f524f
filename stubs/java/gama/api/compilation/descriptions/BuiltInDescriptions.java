// Plain stand-in, not a type of the host platform: the records that describe the built-in attributes,
// species and classes of the stand-in registries (GamaMetaModel, GamaSkillRegistry).
package gama.api.compilation.descriptions;

import gama.api.gaml.expressions.IExpressionDescription;
import gama.api.gaml.types.IType;
import gama.api.gaml.types.Types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builders of the built-in descriptions.
 */
public final class BuiltInDescriptions {

	/**
	 * A built-in attribute.
	 *
	 * @param name
	 *            its name
	 * @param type
	 *            its type
	 * @param facets
	 *            the GAML text of its facets, by facet name
	 * @param unmodifiable
	 *            whether it cannot be redefined
	 */
	public record Variable(String name, IType<?> type, Map<String, String> facets, boolean unmodifiable)
			implements IVariableDescription {

		/** Copies the facets. */
		public Variable {
			Objects.requireNonNull(name);
			Objects.requireNonNull(type);
			facets = Map.copyOf(facets);
		}

		@Override
		public String getName() { return name; }

		@Override
		public IType<?> getGamlType() { return type; }

		@Override
		public IExpressionDescription getFacet(final String facet) {
			final String text = facets.get(facet);
			return text == null ? null : includingBuiltIn -> text;
		}

		@Override
		public boolean isUnmodifiable() { return unmodifiable; }
	}

	/**
	 * A built-in species or class.
	 *
	 * @param name
	 *            its name
	 * @param attributes
	 *            its attributes, inherited ones first
	 * @param isModel
	 *            whether it is the species of models
	 * @param isExperiment
	 *            whether it is the species of experiments
	 */
	public record Species(String name, List<IVariableDescription> attributes, boolean isModel, boolean isExperiment)
			implements ISpeciesDescription {

		/** Copies the attributes. */
		public Species {
			Objects.requireNonNull(name);
			attributes = List.copyOf(attributes);
		}

		@Override
		public String getName() { return name; }

		@Override
		public Iterable<IVariableDescription> getAttributes() { return attributes; }

		@Override
		public boolean isModel() { return isModel; }

		@Override
		public boolean isExperiment() { return isExperiment; }
	}

	private BuiltInDescriptions() {}

	/**
	 * @param name
	 *            the attribute name
	 * @param type
	 *            its type as written in GAML, such as {@code float} or {@code list<agent>}
	 * @param facets
	 *            pairs of facet names and GAML texts, such as {@code "init", "1.0"}
	 * @return a redefinable attribute
	 */
	public static IVariableDescription variable(final String name, final String type, final String... facets) {
		return new Variable(name, type(type), pairs(facets), false);
	}

	/**
	 * @return an attribute that cannot be redefined
	 * @see #variable(String, String, String...)
	 */
	public static IVariableDescription constant(final String name, final String type, final String... facets) {
		return new Variable(name, type(type), pairs(facets), true);
	}

	/**
	 * @param parent
	 *            the attributes inherited, or null
	 * @param own
	 *            the attributes added
	 * @return the inherited attributes followed by the added ones, an added one replacing an inherited one of the same
	 *         name
	 */
	public static List<IVariableDescription> inherit(final Iterable<IVariableDescription> parent,
			final IVariableDescription... own) {
		final Map<String, IVariableDescription> result = new LinkedHashMap<>();
		if (parent != null) { parent.forEach(v -> result.put(v.getName(), v)); }
		for (final IVariableDescription v : own) { result.put(v.getName(), v); }
		return new ArrayList<>(result.values());
	}

	private static IType<?> type(final String name) {
		return Objects.requireNonNull(Types.get(name), () -> "Unknown type " + name);
	}

	private static Map<String, String> pairs(final String... facets) {
		final Map<String, String> result = new LinkedHashMap<>();
		for (int i = 0; i + 1 < facets.length; i += 2) { result.put(facets[i], facets[i + 1]); }
		return result;
	}

}
