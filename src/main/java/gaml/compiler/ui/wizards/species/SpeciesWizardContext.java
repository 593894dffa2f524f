/*
 * Supplies the form with inherited attributes and with the parent and `mirrors` names it offers. A
 * context's only abstract method maps a `SpeciesDraft` to a list of `InheritedAttribute`, so
 * lambdas such as `builtIns()` and `classBuiltIns()` can implement it, and `and` chains two
 * contexts. The built-in lookups read the GAMA meta-model and skill registry on every call rather
 * than caching, so results follow the draft's current parent, skills and facets. Each variable
 * description is converted by `attribute`, which turns absent facets into empty strings to satisfy
 * the non-null checks in `SpeciesDraft.Variable`.
 */
package gaml.compiler.ui.wizards.species;

import gama.api.additions.registries.GamaSkillRegistry;
import gama.api.compilation.descriptions.IClassDescription;
import gama.api.compilation.descriptions.ISpeciesDescription;
import gama.api.compilation.descriptions.IVariableDescription;
import gama.api.gaml.GAML;
import gama.api.gaml.expressions.IExpressionDescription;
import gama.api.kernel.GamaMetaModel;
import gama.api.utils.interfaces.INamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Supplies inherited attributes and parent/mirror names for the species wizard.
 */
@FunctionalInterface
public interface SpeciesWizardContext {

	/**
	 * One inherited variable with its origin.
	 *
	 * @param origin provenance shown in the From column
	 * @param redefinable true when the child may redefine the variable
	 */
	public record InheritedAttribute(SpeciesDraft.Variable variable, String origin, boolean redefinable) {
		public InheritedAttribute {
			Objects.requireNonNull(variable);
			Objects.requireNonNull(origin);
		}
	}

	/** Inherited variables for the draft */
	List<InheritedAttribute> attributes(SpeciesDraft draft);
	/** Parent names offered for the draft */
	default List<String> parentNames(final List<String> declaredParents) {
		return declaredParents;
	}
	/** Species names offered as `mirrors` targets */
	default List<String> mirrorNames(final List<String> declaredSpecies) {
		return declaredSpecies;
	}

	/** Combines this context with an additional one; attributes are concatenated */
	default SpeciesWizardContext and(final SpeciesWizardContext dialogLocal) {
		// The outer instance is captured under its own name because `this` inside the anonymous
		// class would refer to the new combined context.
		final var first = this;
		return new SpeciesWizardContext() {
			@Override public List<InheritedAttribute> attributes(final SpeciesDraft draft) {
				// Attributes from this context come first and the added context's follow, with no
				// removal of duplicates, so a name from both sources appears twice.
				final var result = new ArrayList<InheritedAttribute>(first.attributes(draft));
				result.addAll(dialogLocal.attributes(draft));
				return List.copyOf(result);
			}

			@Override public List<String> parentNames(final List<String> declaredParents) {
				// Name lists are chained rather than concatenated: the added context receives this
				// context's output, so it can filter, extend or reorder it.
				return dialogLocal.parentNames(first.parentNames(declaredParents));
			}

			@Override public List<String> mirrorNames(final List<String> declaredSpecies) {
				return dialogLocal.mirrorNames(first.mirrorNames(declaredSpecies));
			}
		};
	}

	/** Sorted names of the built-in species usable as parents */
	static List<String> builtInParentNames() {
		return GamaMetaModel.getAllSpeciesDescriptions().stream().map(INamed::getName)
			.filter(name -> builtInParent(name) != null).distinct().sorted().toList();
	}

	static ISpeciesDescription builtInParent(final String name) {
		// The internal global scheduler species and null are rejected before the meta-model
		// lookup.
		if (name == null || "__internal_global_scheduler__".equals(name)) return null;
		final var description = GamaMetaModel.getSpeciesDescription(name);
		// Model and experiment descriptions are excluded, so only ordinary species can serve as
		// parents or contribute attributes.
		return description == null || description.isModel() || description.isExperiment() ? null : description;
	}

	/**
	 * Reads attributes declared by the registered base species, the parent, the skills, the control and the mirrored
	 * species.
	 */
	static SpeciesWizardContext builtIns() {
		return draft -> {
			final var attributes = new ArrayList<InheritedAttribute>();
			// The `agent` species is always added first, whatever the draft declares.
			addSpecies(attributes, "agent", "agent");
			// `parent()` falls back to "agent", so this check skips the parent when none is
			// declared or when it is `agent`, avoiding a second copy of the agent attributes.
			if (!"agent".equals(draft.parent())) addSpecies(attributes, draft.parent(), "parent: " + draft.parent());
			for (final var skill : draft.skills()) addSkill(attributes, skill, "skill: " + skill);
			// Without a `control` facet the "reflex" name is used, so a control architecture's
			// attributes are listed even when the user sets none.
			final var control = facet(draft, "control", "reflex").trim();
			addSkill(attributes, control, "control: " + control);
			final var mirrors = facet(draft, "mirrors", "").trim();
			// A `mirrors` facet adds one synthetic `target` variable whose type is the mirrored
			// expression, e.g. `mirrors: prey` yields `target` of type `prey`; it cannot be
			// redefined.
			if (!mirrors.isEmpty())
				attributes.add(new InheritedAttribute(new SpeciesDraft.Variable("target", mirrors, "", "", "", "", ""),
					"mirror: " + mirrors, false));
			return List.copyOf(attributes);
		};
	}

	/** Built-in attributes exposed by the registered `object` class root */
	static SpeciesWizardContext classBuiltIns() {
		return draft -> {
			final var parent = classParent("object");
			// With no description factory `classParent` returns null, and the context then yields
			// an empty list instead of failing.
			if (parent == null) return List.of();
			final var result = new ArrayList<InheritedAttribute>();
			for (final IVariableDescription variable : parent.getAttributes())
				result.add(attribute(variable, "object"));
			return List.copyOf(result);
		};
	}

	/** Only the `object` root */
	static List<String> classParentNames() {
		return List.of("object");
	}

	/** Registered concrete `object` root */
	static IClassDescription classParent(final String name) {
		// Only the exact name "object" resolves, and only once a description factory is available.
		return "object".equals(name) && GAML.getDescriptionFactory() != null
			? GamaMetaModel.getObjectClassDescription()
			: null;
	}

	static String facet(final SpeciesDraft draft, final String name, final String fallback) {
		// Returns the raw value of the first facet with that name, untrimmed; callers trim it
		// themselves.
		return draft.facets().stream().filter(f -> name.equals(f.name())).map(SpeciesDraft.Facet::value)
			.findFirst().orElse(fallback);
	}

	public static InheritedAttribute attribute(final IVariableDescription variable, final String origin) {
		final var result = new SpeciesDraft.Variable(variable.getName(), variable.getGamlType().toString(),
			expression(variable, "init"), expression(variable, "update"),
			expression(variable, "function"), expression(variable, "min"), expression(variable, "max"));
		// The attribute is redefinable exactly when the description is not marked unmodifiable.
		return new InheritedAttribute(result, origin, !variable.isUnmodifiable());
	}

	private static String expression(final IVariableDescription variable, final String facet) {
		final IExpressionDescription value = variable.getFacet(facet);
		// Missing facets become "" because `SpeciesDraft.Variable` rejects null for every
		// component.
		return value == null ? "" : value.serializeToGaml(false);
	}

	private static void addSpecies(final List<InheritedAttribute> result, final String parent, final String origin) {
		final var description = builtInParent(parent);
		if (description != null)
			for (final IVariableDescription variable : description.getAttributes())
				result.add(attribute(variable, origin));
	}

	private static void addSkill(final List<InheritedAttribute> result, final String skill, final String origin) {
		result.addAll(skillAttributes(skill, origin));
	}

	/** Effective attributes provided by one skill */
	static List<InheritedAttribute> skillAttributes(final String skill, final String origin) {
		// Uses the registry's effective variables for the skill, so an unknown skill name or
		// "reflex" contributes whatever the registry returns for it.
		return GamaSkillRegistry.INSTANCE.getEffectiveVariablesForSkill(skill).stream()
			.map(variable -> attribute(variable, origin)).toList();
	}
}
