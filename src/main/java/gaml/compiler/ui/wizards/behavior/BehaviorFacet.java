package gaml.compiler.ui.wizards.behavior;

import gama.api.additions.registries.ArtefactRegistry;
import gama.api.compilation.artefacts.IArtefact;
import gama.api.gaml.types.IType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// One facet declared by a [BehaviorKind], with enough information to render a typed, labelled editor.
///
/// `type` is the GAML type name shown to the user (`"bool"`, `"float"`, `"predicate"`, `"list"`, `"container"`…) or
/// several type names joined by `" or "`.
/// `documentation` is the facet's own description.
public record BehaviorFacet(String name, String type, boolean required, String documentation) {

	/// Compact constructor protecting the renderer against `null` strings.
	public BehaviorFacet {
		Objects.requireNonNull(name);
		type = type == null ? "" : type;
		documentation = documentation == null ? "" : documentation;
	}

	/// `true` when this facet's type is `bool`.
	public boolean bool() {
		// A joined type such as "bool or int" is not treated as bool.
		return "bool".equals(type);
	}

	/// Default value to preselect for the few kind/facet pairs that have a conventional default. Returns `null` when no
	/// convention applies.
	public Boolean defaultValue(final BehaviorKind kind) {
		return switch (name) {
			// "when" defaults to true for every kind, even kinds whose table has no "when" facet.
			case "when" -> Boolean.TRUE;
			case "initial", "final" -> kind == BehaviorKind.STATE ? Boolean.FALSE : null;
			case "all" -> kind == BehaviorKind.RULE ? Boolean.FALSE : null;
			case "instantaneous" -> kind == BehaviorKind.PLAN ? Boolean.FALSE : null;
			default -> null;
		};
	}

	// ── declared facets (fallback) ──────────────────────────────────────────
	//
	// Used only when the artefact registry has no facets for the kind.

	private static BehaviorFacet f(final String name, final String type, final boolean required, final String doc) {
		return new BehaviorFacet(name, type, required, doc);
	}

	/**
	 * Shared by REFLEX, INIT and ABORT in DECLARED.
	 */
	private static final List<BehaviorFacet> REFLEX = List.of(f("when", "bool", false,
		"an expression that evaluates a boolean, the condition to fulfill in order"
			+ " to execute the statements embedded in the reflex."));

	/// The belief/desire/emotion facets of `rule`.
	private static List<BehaviorFacet> rule() {
		// Facets are listed in this order: predicate-typed, then emotion-typed, then list-typed,
		// then the scalar facets. The result is an immutable copy.
		final List<BehaviorFacet> out = new ArrayList<>();
		for (final String n : List.of("belief", "desire", "uncertainty", "ideal", "obligation",
			"new_desire", "new_belief", "new_uncertainty", "new_ideal", "remove_belief", "remove_ideal",
			"remove_desire", "remove_intention", "remove_uncertainty", "remove_obligation"))
			out.add(f(n, "predicate", false, ""));
		for (final String n : List.of("emotion", "new_emotion", "remove_emotion"))
			out.add(f(n, "emotion", false, ""));
		for (final String n : List.of("desires", "beliefs", "emotions", "uncertainties", "ideals",
			"obligations", "new_desires", "new_beliefs", "new_emotions", "new_uncertainties", "new_ideals",
			"remove_beliefs", "remove_desires", "remove_emotions", "remove_ideals", "remove_obligations",
			"remove_uncertainties"))
			out.add(f(n, "list", false, ""));
		out.add(f("when", "bool", false, ""));
		out.add(f("threshold", "float", false, ""));
		out.add(f("parallel", "bool", false, ""));
		out.add(f("strength", "float", false, ""));
		out.add(f("all", "bool", false, ""));
		return List.copyOf(out);
	}

	/**
	 * Every BehaviorKind has an entry, so of() never returns null. A new kind needs an entry here,
	 * or of() returns null when the registry has nothing for it. Map.of also rejects duplicate
	 * keys when the class initialises.
	 */
	private static final Map<BehaviorKind, List<BehaviorFacet>> DECLARED = Map.of(
		BehaviorKind.REFLEX, REFLEX,
		BehaviorKind.INIT, REFLEX,
		BehaviorKind.ABORT, REFLEX,
		BehaviorKind.STATE, List.of(
			f("initial", "bool", false, "specifies whether the state is the initial one (default value ="
					+ " false)"),
			f("final", "bool", false, "specifies whether the state is a final one (i.e. there is no transition"
					+ " from this state to another state) (default value= false)")),
		BehaviorKind.TASK, List.of(
			f("weight", "float", true, "the priority level of the task")),
		BehaviorKind.PLAN, List.of(
			f("when", "bool", false, "the condition to execute the plan"),
			f("finished_when", "bool", false, "the condition to end the plan"),
			f("priority", "float", false, "the priority of the plan"),
			f("intention", "predicate", false, "the intention the plan answers"),
			f("emotion", "emotion", false, "the emotion triggering the plan"),
			f("threshold", "float", false, "the threshold on the emotion's intensity"),
			f("instantaneous", "bool", false, "whether the plan is executed within the same cycle")),
		BehaviorKind.PERCEIVE, List.of(
			f("target", "container", true, "the list of the agent you want to perceive"),
			f("as", "species", false, "an expression that evaluates to a species"),
			f("when", "bool", false, "a boolean to tell when the perceive is active"),
			f("parallel", "bool", false, "setting this facet to 'true' will allow 'perceive' to use concurrency with"
					+ " a parallel_bdi architecture; setting it to an integer will set the threshold under which they will"
					+ " be run sequentially"),
			f("in", "float", false, "a float or a geometry. If it is a float, it's a radius of a detection area."
					+ " If it is a geometry, it is the area of detection of others species."),
			f("emotion", "emotion", false, "The emotion needed to do the perception"),
			f("threshold", "float", false, "Threshold linked to the emotion.")),
		BehaviorKind.RULE, rule());

	/// Returns the facets for `kind`. Prefers the live artefact registry and falls back to the static table when the
	/// registry yields nothing.
	public static List<BehaviorFacet> of(final BehaviorKind kind) {
		final List<BehaviorFacet> registry = fromRegistry(kind.keyword());
		// A non-empty registry result replaces the table entirely. The two are never merged.
		return registry.isEmpty() ? DECLARED.get(kind) : registry;
	}

	/// Live symbol introspection. Returns an empty list when the registry has nothing for the keyword or when the
	/// lookup fails; the `name` facet and internal facets are skipped.
	public static List<BehaviorFacet> fromRegistry(final String keyword) {
		try {
			final IArtefact.Symbol symbol = ArtefactRegistry.getStatementArtefact(keyword);
			if (symbol == null) return List.of();
			final List<BehaviorFacet> out = new ArrayList<>();
			// Facet order follows the iteration order of the map returned by the registry.
			symbol.getPossibleFacets(keyword).forEach((name, desc) -> {
				if ("name".equals(name) || desc.isInternal()) return;
				final IType<?>[] types = desc.getTypes();
				// For example, types [int, float] give "int or float", and no types give "".
				final String typeName = types == null || types.length == 0
					? "" : String.join(" or ", Arrays.stream(types).map(t -> t.getName()).toList());
				final String doc = desc.getDocumentation() == null ? "" : desc.getDocumentation().getContents();
				// A facet counts as required exactly when the registry marks it as not optional.
				out.add(new BehaviorFacet(name, typeName, !desc.isOptional(), doc));
			});
			return List.copyOf(out);
		} catch (final RuntimeException | LinkageError ignored) {
			return List.of();
		}
	}
}
