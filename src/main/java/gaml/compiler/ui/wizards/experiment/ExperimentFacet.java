package gaml.compiler.ui.wizards.experiment;

import gama.api.utils.prefs.GamaPreferences;

import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.util.List;

/**
 * One facet of the {@code experiment} statement, as offered by the experiment wizard.
 *
 * <p>
 * The experiment facets vary according to its type (GUI, batch, test); they are described here once and
 * the dialog builds its fields from this registry.
 * </p>
 *
 * @param name facet name
 * @param type kind of value, as written in the facet documentation
 * @param flag {@code true} for a flag without value, {@code false} for a valued facet
 * @param section the experiment type the facet belongs to, or {@link #COMMON} for a common facet
 * @param documentation description shown in the form
 */
public record ExperimentFacet(String name, String type, boolean flag, String section,
    String documentation) {

  /** Section of the facets common to all the experiment types. */
  public static final String COMMON = "common";

  /**
   * The declared default of the facet.
   *
   * @return the default value, or {@code null} when there is no single declared default
   */
  public Boolean defaultValue(final List<SpeciesDraft.Facet> facets) {
    // An experiment with a parent inherits its values, so no default applies.
    if (facets.stream().anyMatch(facet -> "parent".equals(facet.name()))) return null;
    // Defaults are given for the flag facets only, and null is returned for valued ones.
    return switch (name) {
      case "virtual" -> false;
      // Follows the current runtime preference, read again at each call instead of a fixed value.
      case "autorun" -> GamaPreferences.Runtime.CORE_AUTO_RUN.getValue();
      case "benchmark" -> false;
      case "keep_seed" -> false;
      // keep_simulations is the only flag whose default is true.
      case "keep_simulations" -> true;
      default -> null;
    };
  }

  /** The declared facets of the experiment statement, with their section. */
  public static final List<ExperimentFacet> DECLARED =
      List.of(
          new ExperimentFacet("title", "string", false, COMMON, "Title shown for the experiment (a string)"),
          new ExperimentFacet("parent", "id", false, COMMON, "The experiment this one inherits from"),
          new ExperimentFacet("skills", "list", false, COMMON, "Skills attached to the experiment, e.g. [moving]"),
          new ExperimentFacet("control", "id", false, COMMON, "The control architecture of the experiment"),
          new ExperimentFacet("schedules", "container", false, COMMON,
              "The agents scheduled by the experiment (default: the simulations)"),
          new ExperimentFacet("parallel", "bool or int", false, COMMON,
              "Runs simulations in parallel: true/false, or the number of simulations run at once"),
          new ExperimentFacet("virtual", "bool", true, COMMON, "A virtual experiment cannot be run, only inherited"),
          new ExperimentFacet("autorun", "bool", true, COMMON, "Starts the experiment as soon as it is opened"),
          new ExperimentFacet("benchmark", "bool", true, COMMON,
              "Records the time spent in each statement and writes it to a CSV file"),
          new ExperimentFacet("record", "bool", false, ExperimentDraft.GUI,
              "Condition (evaluated each cycle) to record the simulation so that it can be replayed backwards"),
          new ExperimentFacet("keep_seed", "bool", true, ExperimentDraft.BATCH,
              "Keeps the same random seed between the simulations of a batch exploration"),
          new ExperimentFacet("keep_simulations", "bool", true, ExperimentDraft.BATCH,
              "Keeps the simulations of a batch exploration in memory (outputs can be inspected)"),
          new ExperimentFacet("repeat", "int", false, ExperimentDraft.BATCH,
              "Number of simulations run for each parameter set (replications)"),
          new ExperimentFacet("until", "bool", false, ExperimentDraft.BATCH,
              "Condition ending each simulation of the exploration"));

  /**
   * @return the experiment type section of the given facet, {@link #COMMON} for a common one,
   *         {@code null} for a custom facet
   */
  public static String section(final String name) {
    // Returns the first match; a name absent from DECLARED gives null, which marks a custom facet.
    for (final var facet : DECLARED) if (facet.name().equals(name)) return facet.section();
    return null;
  }

  /** @return the facets of the given section ({@link #COMMON} or an experiment type) */
  public static List<ExperimentFacet> of(final String section) {
    // Keeps the DECLARED order. No facet is declared for test, so of(TEST) is empty.
    return DECLARED.stream().filter(facet -> facet.section().equals(section)).toList();
  }

  /** Fields of a {@code parameter} statement. */
  public static final List<String> PARAMETER_FIELDS = List.of("category", "init", "min", "max", "step",
      "among", "unit");
  /** Flags of a {@code parameter} statement. */
  public static final List<String> PARAMETER_FLAGS = List.of("slider", "read_only");
  /** Fields of a {@code monitor} statement, after the monitored value. */
  public static final List<String> MONITOR_FIELDS = List.of("color", "refresh");
}
