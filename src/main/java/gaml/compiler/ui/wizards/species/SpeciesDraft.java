package gaml.compiler.ui.wizards.species;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Editable form state for the GAML species wizard.
 *
 * @param name species identifier
 * @param skills skill names, in declaration order
 * @param facets species facets, preserving declaration order
 * @param variables species variables, preserving declaration order
 * @param init optional body of the species init block
 * @param reflexOrder reflex names in order
 */
public record SpeciesDraft(
	String name,
	List<String> skills,
	List<Facet> facets,
	List<Variable> variables,
	String init,
	List<String> reflexOrder) {

	/**
	 * One species facet.
	 *
	 * @param name facet name without the trailing colon
	 * @param value raw GAML expression
	 */
	public record Facet(String name, String value) {
		public Facet {
			Objects.requireNonNull(name);
			Objects.requireNonNull(value);
		}
	}

	/**
	 * One species variable.
	 *
	 * @param name identifier
	 * @param type GAML type
	 * @param init optional raw initial value
	 * @param update optional raw update body
	 * @param function optional raw function body
	 * @param min optional raw minimum
	 * @param max optional raw maximum
	 */
	public record Variable(
		String name,
		String type,
		String init,
		String update,
		String function,
		String min,
		String max) {
		public Variable {
			Objects.requireNonNull(name);
			Objects.requireNonNull(type);
			Objects.requireNonNull(init);
			Objects.requireNonNull(update);
			Objects.requireNonNull(function);
			Objects.requireNonNull(min);
			Objects.requireNonNull(max);
		}
	}

	/**
	 * Name and init must be non-null. Each list is copied into an immutable list, so a null list
	 * or null element throws, and later changes to the caller's lists do not show through.
	 */
	public SpeciesDraft {
		Objects.requireNonNull(name);
		skills = List.copyOf(skills);
		facets = List.copyOf(facets);
		variables = List.copyOf(variables);
		Objects.requireNonNull(init);
		reflexOrder = List.copyOf(reflexOrder);
	}

	public static SpeciesDraft empty() {
		// The empty name fails isIdentifier, so an empty draft never passes validationError.
		return new SpeciesDraft("", List.of(), List.of(), List.of(), "", List.of());
	}

	public String parent() {
		return parent("agent");
	}

	/** Declared parent, or fallback */
	public String parent(final String fallback) {
		// The first facet named "parent" wins, and its value is trimmed. For example, " animal "
		// gives "animal". A blank value yields "" rather than the fallback.
		return facets.stream().filter(f -> "parent".equals(f.name())).map(f -> f.value().trim()).findFirst().orElse(fallback);
	}

	/** True for one GAML identifier */
	public static boolean isIdentifier(final String s) {
		// The whole string must match, so "" and "2d" are rejected while "_x1" is accepted.
		return s.matches("[A-Za-z_][A-Za-z_0-9]*");
	}

	/** First user-facing validation error */
	public String validationError() {
		// Sections are checked in order (name, skills, facets, variables, reflexes), and only the
		// first failure is reported. Null means the draft is valid.
		if (!isIdentifier(name)) return "Species name must be a GAML identifier.";
		HashSet<String> names = new HashSet<>();
		for (final var skill : skills) {
			if (!isIdentifier(skill)) return "Invalid skill name: " + skill;
			if (!names.add(skill)) return "Duplicate skill: " + skill;
		}
		// The set is cleared per section, so one name may appear both as a skill and as a facet,
		// for example.
		names.clear();
		for (final var facet : facets) {
			if (!isIdentifier(facet.name())) return "Invalid facet name: " + facet.name();
			// These names are rejected as facets because the name and skills fields render them.
			if (List.of("name", "skills").contains(facet.name()))
				return "Use the dedicated field for " + facet.name() + ".";
			if (!names.add(facet.name())) return "Duplicate facet: " + facet.name();
			// Blank values are checked only after the duplicate test, so a duplicate blank facet
			// reports the duplicate.
			if (facet.value().isBlank()) return "Enter a value for facet " + facet.name() + ".";
		}
		names.clear();
		for (final var variable : variables) {
			if (!isIdentifier(variable.name())) return "Invalid variable name: " + variable.name();
			if (!names.add(variable.name())) return "Duplicate variable: " + variable.name();
			if (variable.type().isBlank()) return "Enter a type for variable " + variable.name() + ".";
		}
		names.clear();
		for (final var reflex : reflexOrder) {
			if (!isIdentifier(reflex)) return "Invalid reflex name: " + reflex;
			if (!names.add(reflex)) return "Duplicate reflex: " + reflex;
		}
		return null;
	}

}
