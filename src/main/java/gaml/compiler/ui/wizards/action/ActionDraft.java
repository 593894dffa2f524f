/*
 * Captures the entries for a new GAML action, turning null fields into empty values.
 * validationError reports the first invalid entry, or null when all entries pass. header and
 * argumentsText turn a valid draft into the declaration text "type name(arguments)".
 */
package gaml.compiler.ui.wizards.action;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record ActionDraft(String name, String returnType, boolean virtual, List<Argument> arguments, String body) {
	public static final String NO_RETURN = "action";

	public record Argument(String name, String type, String defaultValue) {
		public Argument {
			name = name == null ? "" : name;
			type = type == null ? "" : type;
			defaultValue = defaultValue == null ? "" : defaultValue;
		}

		public String declaration() {
			// Example: type " int ", name "n" and default " 1 " give "int n <- 1". A blank default
			// leaves out the arrow part.
			return type.trim() + " " + name + (defaultValue.isBlank() ? "" : " <- " + defaultValue.trim());
		}
	}

	public ActionDraft {
		name = name == null ? "" : name;
		// A null or blank return type becomes "action", which returnsValue reads as "no value
		// returned".
		returnType = returnType == null || returnType.isBlank() ? NO_RETURN : returnType;
		// List.copyOf gives an unmodifiable list and throws on null elements.
		arguments = arguments == null ? List.of() : List.copyOf(arguments);
		body = body == null ? "" : body;
	}

	public static ActionDraft empty() {
		return new ActionDraft("my_action", NO_RETURN, false, List.of(), "");
	}

	public boolean returnsValue() { return !NO_RETURN.equals(returnType.trim()); }

	/**
	 * Checks run in a fixed order: name, return type, then each argument in turn. Only the first
	 * failure is returned.
	 */
	public String validationError() {
		if (!SpeciesDraft.isIdentifier(name)) return "Action name must be a GAML identifier.";
		if (!isTypeExpression(returnType.trim())) return "Invalid return type: " + returnType;
		final Set<String> names = new HashSet<>();
		for (final Argument argument : arguments) {
			if (!SpeciesDraft.isIdentifier(argument.name()))
				return "Argument name must be a GAML identifier: '" + argument.name() + "'.";
			// Set.add returns false when the name is already present, which catches a repeated
			// argument name.
			if (!names.add(argument.name())) return "Duplicate argument: " + argument.name();
			if (argument.type().isBlank()) return "Enter a type for argument " + argument.name() + ".";
			if (!isTypeExpression(argument.type().trim()))
				return "Invalid type for argument " + argument.name() + ": " + argument.type();
			// A semicolon would end the statement early, so a default value must be a single
			// expression.
			if (argument.defaultValue().contains(";"))
				return "The default value of " + argument.name() + " must be a single expression.";
		}
		return null;
	}

	public String header() {
		return returnType.trim() + " " + name + "(" + argumentsText() + ")";
	}

	public String argumentsText() {
		return String.join(", ", arguments.stream().map(Argument::declaration).toList());
	}

	static boolean isTypeExpression(final String value) {
		// The pattern accepts an identifier, optionally followed by one angle-bracket group.
		// Example: "list<>>" passes the pattern, but the loop goes to depth 1, then 0, then -1 and
		// rejects it. "list<map<string,int>>" ends at depth 0 and passes.
		if (!value.matches("[A-Za-z_][A-Za-z_0-9]*(\\s*<[A-Za-z_0-9<>,\\s]*>)?")) return false;
		// Angle brackets must be balanced and never close before opening
		int depth = 0;
		for (final char character : value.toCharArray())
			if (character == '<')
				depth++;
			else if (character == '>' && --depth < 0)
				return false;
		return depth == 0;
	}
}
