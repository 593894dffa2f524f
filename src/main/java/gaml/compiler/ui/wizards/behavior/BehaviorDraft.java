package gaml.compiler.ui.wizards.behavior;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// A draft of a behavior statement.
///
/// The record is an immutable value: every edit returns a new draft.
public record BehaviorDraft(
	BehaviorKind kind,
	String name,
	List<SpeciesDraft.Facet> facets,
	String body) {

	/// Defensive invariant: never null, never modifiable from the outside.
	public BehaviorDraft {
		Objects.requireNonNull(kind);
		// Nulls become empty values so facet(), header() and validationError() need no null
		// checks; List.copyOf also throws on a null facet element.
		name = name == null ? "" : name;
		facets = facets == null ? List.of() : List.copyOf(facets);
		body  = body == null  ? "" : body;
	}

	/// Fresh draft for `kind`. Kinds that require a name, and `reflex`, default to `my_<keyword>`; all other kinds
	/// get the empty string.
	public static BehaviorDraft empty(final BehaviorKind kind) {
		// For example, STATE gives "my_state", REFLEX gives "my_reflex", and PLAN gives "".
		final String seed = (kind.nameRequired() || kind == BehaviorKind.REFLEX) ? ("my_" + kind.keyword()) : "";
		return new BehaviorDraft(kind, seed, List.of(), "");
	}

	/// Returns the current value of `facetName`, or `null` when absent.
	public String facet(final String facetName) {
		for (final SpeciesDraft.Facet f : facets) if (f.name().equals(facetName)) return f.value();
		return null;
	}

	/// Returns a new draft with `facetName` set to `value`. A previous occurrence is replaced order-preservingly. A `null`
	/// `value` removes the facet from the draft.
	public BehaviorDraft withFacet(final String facetName, final String value) {
		final List<SpeciesDraft.Facet> next = new ArrayList<>();
		boolean seen = false;
		for (final SpeciesDraft.Facet f : facets) {
			if (!f.name().equals(facetName)) next.add(f);
			else if (value != null && !seen) next.add(new SpeciesDraft.Facet(facetName, value));
			// seen is updated after the test, so only the first match is replaced and later
			// duplicates are dropped. For example, [when, a, when] with "x" gives [when: x, a].
			seen |= f.name().equals(facetName);
		}
		// An absent facet is appended at the end.
		if (!seen && value != null) next.add(new SpeciesDraft.Facet(facetName, value));
		return new BehaviorDraft(kind, name, next, body);
	}

	/// Validates the draft as a whole, **including required-facet presence**. Returns the first problem as a user
	/// message, or `null` when the draft can be inserted.
	public String validationError() {
		// For example, "reflex" becomes "Reflex"; every keyword is non-empty, so charAt(0) cannot
		// fail.
		final String human = Character.toUpperCase(kind.keyword().charAt(0))
				+ kind.keyword().substring(1);
		// An empty name is accepted for kinds that do not require one; header() then omits it.
		if (name.isEmpty()) {
			if (kind.nameRequired())
				return human + " name is required.";
		} else if (!SpeciesDraft.isIdentifier(name)) {
			return human + " name must be a GAML identifier.";
		}
		final Set<String> seen = new HashSet<>();
		for (final SpeciesDraft.Facet f : facets) {
			if (!SpeciesDraft.isIdentifier(f.name()))
				return "Invalid facet name: " + f.name();
			if ("name".equals(f.name()))
				return "Use the Name field.";
			if (!seen.add(f.name()))
				return "Duplicate facet: " + f.name();
			if (f.value().isBlank())
				return "Enter a value for facet " + f.name() + ".";
			if (f.value().contains(";")) 
				return "The value of " + f.name() + " must be a single expression.";
		}
		// Required facets are checked only after every present facet passed, so a malformed facet
		// is reported first.
		for (final BehaviorFacet spec : BehaviorFacet.of(kind)) {
			if (spec.required() && facet(spec.name()) == null)
				return "Enter a value for facet " + spec.name() + ".";
		}
		return null;
	}

	/// Header line — `[kind] [name]` followed by every rendered facet (`facet: value`).
	public String header() {
		final StringBuilder builder = new StringBuilder(kind.keyword());
		if (!name.isEmpty()) builder.append(' ').append(name);
		for (final SpeciesDraft.Facet f : facets) {
			// Values are trimmed only when rendered; the draft keeps them as entered.
			builder.append(' ').append(f.name()).append(": ").append(f.value().trim());
		}
		return builder.toString();
	}
}
