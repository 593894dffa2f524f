package gaml.compiler.ui.wizards.experiment;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The canonical form draft of the experiment dialog.
 *
 * <p>
 * An experiment is a single {@code experiment} statement whose facets depend on the {@code type:} value:
 * </p>
 *
 * <ul>
 * <li><strong>{@code gui}</strong> (default, GUI experiments): {@code record} ;</li>
 * <li><strong>{@code batch}</strong> (headless parameter exploration): {@code keep_seed},
 * {@code keep_simulations}, {@code repeat}, {@code until}.</li>
 * </ul>
 *
 * <p>
 * Structure: a header ({@code name}, {@code type}), the facets ({@link ExperimentFacet}), the attributes,
 * the {@link #parameters()} and the {@link #monitors()}. The initialisation block ({@code init {}}) is kept
 * as raw code. {@link #inactiveFacets()} tells the form which facets do not belong to the current
 * experiment type.
 * </p>
 */
public record ExperimentDraft(String name, String type, List<SpeciesDraft.Facet> facets,
    List<SpeciesDraft.Variable> variables, String init, List<Parameter> parameters,
    List<Monitor> monitors) {

  /** A missing type is a GUI experiment. */
  public static final String GUI = "gui";
  public static final String BATCH = "batch";
  public static final String TEST = "test";

  /** A {@code parameter} statement of the experiment. */
  public record Parameter(String title, String variable, List<SpeciesDraft.Facet> facets) {
    public Parameter {
      title = title == null ? "" : title;
      variable = variable == null ? "" : variable;
      facets = facets == null ? List.of() : List.copyOf(facets);
    }

    public String facet(final String wanted) { return find(facets, wanted); }
  }

  /** A {@code monitor} statement of the experiment. */
  public record Monitor(String title, String value, List<SpeciesDraft.Facet> facets) {
    public Monitor {
      title = title == null ? "" : title;
      value = value == null ? "" : value;
      facets = facets == null ? List.of() : List.copyOf(facets);
    }

    public String facet(final String wanted) { return find(facets, wanted); }
  }

  /** The experiment types, in the order of the type selector. */
  public static final List<String> TYPES = List.of(GUI, BATCH, TEST);

  public ExperimentDraft {
    name = name == null ? "" : name;
    // A null or blank type becomes gui, and any other type is trimmed, so " batch " is stored as
    // "batch"; unknown types are kept so that validationError can report them.
    type = type == null || type.isBlank() ? GUI : type.trim();
    // A null list becomes empty, and every list is copied into an immutable one.
    facets = facets == null ? List.of() : List.copyOf(facets);
    variables = variables == null ? List.of() : List.copyOf(variables);
    init = init == null ? "" : init;
    parameters = parameters == null ? List.of() : List.copyOf(parameters);
    monitors = monitors == null ? List.of() : List.copyOf(monitors);
  }

  /** An empty draft of the given type for the creation wizard. */
  public static ExperimentDraft empty(final String type) {
    return new ExperimentDraft("my_experiment", type, List.of(), List.of(), "", List.of(), List.of());
  }

  /**
   * Returns the first facet with the wanted name, or null when none matches; validation refuses
   * duplicates, so a valid draft has only one match.
   */
  private static String find(final List<SpeciesDraft.Facet> source, final String wanted) {
    for (var facet : source) {
      if (facet.name().equals(wanted)) return facet.value();
    }
    return null;
  }

  /** The value of the given facet, or {@code null} if it is not declared. */
  public String facet(final String wanted) { return find(facets, wanted); }

  /**
   * The declared facets that belong to another experiment type than {@link #type() type}. Custom
   * ({@code null} section) and common facets are never inactive.
   *
   * @return facet names
   */
  public List<String> inactiveFacets() {
    final var result = new ArrayList<String>();
    for (var facet : facets) {
      final var section = ExperimentFacet.section(facet.name());
      // Custom facets (null section), common facets and facets of the current type are skipped.
      // For example, repeat in a gui experiment is reported, and every gui or batch facet is
      // reported for a test experiment.
      if (section == null || section.equals(ExperimentFacet.COMMON) || section.equals(type)) continue;
      result.add(facet.name());
    }
    return result;
  }

  /**
   * Validates the form; returns {@code null} if valid.
   *
   * @return the error message, or {@code null}
   */
  public String validationError() {
    if (name.isBlank()) return "Experiment name is required.";
    // The header is a single line, so line breaks in the name are refused.
    if (name.contains("\"") || name.contains("\\") || name.contains("\n") || name.contains("\r"))
      return "Experiment name cannot contain quotes, backslashes or line breaks.";
    if (!TYPES.contains(type)) return "Experiment type must be gui, batch or test.";
    final var names = new HashSet<String>();
    for (var facet : facets) {
      if (!SpeciesDraft.isIdentifier(facet.name())) return "Invalid facet name: " + facet.name();
      // name and type are written by header() from their own fields, so a facet with the same name
      // would appear twice in the header.
      if (List.of("name", "type").contains(facet.name())) return "Use the dedicated field for " + facet.name() + ".";
      // HashSet.add returns false on the second occurrence of a name.
      if (!names.add(facet.name())) return "Duplicate facet: " + facet.name();
      if (facet.value().isBlank()) return "Enter a value for facet " + facet.name() + ".";
    }
    // Attribute names are checked apart from facet names, so an attribute may share a facet's
    // name.
    names.clear();
    for (var variable : variables) {
      if (!SpeciesDraft.isIdentifier(variable.name())) return "Invalid attribute name: " + variable.name();
      if (!names.add(variable.name())) return "Duplicate attribute: " + variable.name();
      if (variable.type().isBlank()) return "Enter a type for attribute " + variable.name() + ".";
    }
    for (var i = 0; i < parameters.size(); i++) {
      final var parameter = parameters.get(i);
      // Labels count from 1: the first parameter is "Parameter 1".
      final var label = "Parameter " + (i + 1);
      if (parameter.title().isBlank()) return label + ": enter a title.";
      if (parameter.title().contains("\n") || parameter.title().contains("\r")) return label + ": the title cannot contain line breaks.";
      if (parameter.variable().isBlank()) return label + ": choose the variable (var:).";
      final var error = facetError(label, parameter.facets(), List.of("name", "var"));
      if (error != null) return error;
    }
    for (var i = 0; i < monitors.size(); i++) {
      final var monitor = monitors.get(i);
      final var label = "Monitor " + (i + 1);
      if (monitor.title().isBlank()) return label + ": enter a title.";
      if (monitor.title().contains("\n") || monitor.title().contains("\r")) return label + ": the title cannot contain line breaks.";
      if (monitor.value().isBlank()) return label + ": enter the monitored value.";
      final var error = facetError(label, monitor.facets(), List.of("name", "value"));
      if (error != null) return error;
    }
    return null;
  }

  private static String facetError(final String label, final List<SpeciesDraft.Facet> facets, final List<String> dedicated) {
    final var names = new HashSet<String>();
    for (var facet : facets) {
      if (!SpeciesDraft.isIdentifier(facet.name())) return label + ": invalid facet name " + facet.name() + ".";
      if (dedicated.contains(facet.name())) return label + ": use the dedicated field for " + facet.name() + ".";
      if (!names.add(facet.name())) return label + ": duplicate facet " + facet.name() + ".";
      if (facet.value().isBlank()) return label + ": enter a value for " + facet.name() + ".";
    }
    return null;
  }

  /** Quotes a name only when it is not a valid identifier. */
  public static String quoteName(final String name) { return SpeciesDraft.isIdentifier(name) ? name : quote(name); }

  public static String quote(final String value) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: a"b becomes "a\"b".
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Returns {@code current} with the value of {@code facetName} resolved: a value equal (once trimmed) to
   * the one read from {@code source} keeps the source text; a {@code null} value removes the facet; a
   * newly set facet is inserted right after the facets that precede it in {@code source}, or at the end
   * when it is absent from {@code source}.
   *
   * @return the new list
   */
  public static List<SpeciesDraft.Facet> withFacet(
      final List<SpeciesDraft.Facet> current, final List<SpeciesDraft.Facet> source,
      final String facetName, final String value) {
    final var sourceValue = find(source, facetName);
    // A value that differs from the source only by surrounding whitespace keeps the source text,
    // so an untouched facet keeps its formatting: source " 10 " and value "10" give " 10 ".
    final var resolved =
        value != null && sourceValue != null && value.trim().equals(sourceValue.trim()) ? sourceValue : value;
    final var result = new ArrayList<>(current);
    var at = -1;
    // No break, so the last facet with that name is the one replaced or removed.
    for (var i = 0; i < result.size(); i++)
      if (result.get(i).name().equals(facetName)) at = i;
    if (resolved == null) {
      if (at >= 0) result.remove(at);
    } else if (at >= 0) result.set(at, new SpeciesDraft.Facet(facetName, resolved));
    else {
      // Inserts after the last current facet that comes before this one in source. With source [a,
      // b, c] and current [a, c], adding b gives position 1 and the result [a, b, c].
      var insertion = result.size();
      if (sourceValue != null) {
        final var order = source.stream().map(SpeciesDraft.Facet::name).toList();
        final var original = order.indexOf(facetName);
        // Starts at 0, so a facet that is first in source goes to the front; current facets absent
        // from source (index -1) never move the insertion point.
        insertion = 0;
        for (var i = 0; i < result.size(); i++) {
          final var position = order.indexOf(result.get(i).name());
          if (position >= 0 && position < original) insertion = i + 1;
        }
      }
      result.add(insertion, new SpeciesDraft.Facet(facetName, resolved));
    }
    return List.copyOf(result);
  }

  /**
   * The header line of the experiment ({@code experiment name type: ... facet: value}); the type is
   * omitted for a GUI experiment.
   *
   * @return the header text
   */
  public String header() {
    final var line = new StringBuilder("experiment ").append(quoteName(name));
    // gui is the default type and is left out of the header.
    if (!GUI.equals(type)) line.append(" type: ").append(type);
    // Values are written trimmed after their names, in list order.
    for (var facet : facets) line.append(' ').append(facet.name()).append(": ").append(facet.value().trim());
    return line.toString();
  }
}
