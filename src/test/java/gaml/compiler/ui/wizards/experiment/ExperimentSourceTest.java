/*
 * Tests ExperimentSource and ExperimentDraft on model text parsed by a shared parser. A source
 * built at an offset reads the experiment there into a draft of name, type, facets, variables,
 * init body, parameters and monitors. render writes a draft back into the whole model: it patches
 * changed parts, adds missing sections and leaves the rest as it was. Other tests cover the
 * experiments the source refuses, the parent names it offers, the offsets that count as selecting
 * an experiment, and the draft's validation messages.
 */
package gaml.compiler.ui.wizards.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.experiment.ExperimentDraft.Monitor;
import gaml.compiler.ui.wizards.experiment.ExperimentDraft.Parameter;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Facet;
import gaml.compiler.ui.wizards.species.SpeciesDraft.Variable;

import java.util.List;

import org.eclipse.xtext.parser.IParser;
import org.junit.jupiter.api.Test;

/** Job 9's rules: an experiment read into a draft and written back as patches, and the messages of the draft. */
class ExperimentSourceTest {

	private static final IParser PARSER = GamlStandaloneSetup.doSetup().getInstance(IParser.class);

	/**
	 * The explore experiment has a quoted name and type, a commented parameter, a method statement
	 * and two monitors. Rendering must keep whatever the draft does not hold.
	 */
	private static final String MODEL = """
			model m
			global { int n <- 1; float rate <- 0.5; }
			experiment base type: gui {}
			experiment "explore" parent: base type: "batch" until: cycle > 10 repeat: 2 {
				int seeds <- 3 min: 1;
				string label update: "x";
				parameter "Count" var: n min: 1 max: 10; // the count
				parameter rate var: rate;
				init {
					write "start";
				}
				method exhaustive;
				output {
					monitor "Cycle" value: cycle;
					monitor "N" value: n color: #red;
				}
			}
			""";

	private static ExperimentSource edit(final String model, final String at) {
		// Every source from this helper edits an existing experiment and receives
		// ExperimentDraft.GUI.
		return new ExperimentSource(model, model.indexOf(at), PARSER, false, ExperimentDraft.GUI);
	}

	@Test
	void readsTheExperimentAndRendersOnlyTheChangedParts() {
		final ExperimentSource source = edit(MODEL, "explore");
		final ExperimentDraft draft = source.draft();
		// By the parsed lines, Variable's fields run name, type, initial value, update, a fifth
		// field left empty here, then min and max. For example, 'int seeds <- 3 min: 1' gives
		// ('seeds', 'int', '3', '', '', '1', '').
		final Variable label = new Variable("label", "string", "", "\"x\"", "", "", "");
		final Parameter rate = new Parameter("rate", "rate", List.of());
		final Monitor n = new Monitor("N", "n", List.of(new Facet("color", "#red")));
		// The quotes around the name and the type are removed, type leaves the facet list, and the
		// init body keeps its newlines and tabs.
		assertEquals(new ExperimentDraft("explore", "batch",
				List.of(new Facet("parent", "base"), new Facet("until", "cycle > 10"), new Facet("repeat", "2")),
				List.of(new Variable("seeds", "int", "3", "", "", "1", ""), label), "\n\t\twrite \"start\";\n\t",
				List.of(new Parameter("Count", "n", List.of(new Facet("min", "1"), new Facet("max", "10"))), rate),
				List.of(new Monitor("Cycle", "cycle", List.of()), n)), draft);
		// The global's variables in declaration order.
		assertEquals(List.of("n", "rate"), source.globalNames());
		assertEquals(MODEL, source.render(draft));

		// The header loses until, the quoted batch becomes the bare test, and repeat changes. New
		// variables, parameters and monitors follow the last item of their section at their
		// siblings' indentation. The Cycle monitor's line disappears, and the parameter's trailing
		// comment survives.
		assertEquals(MODEL.replace("\"explore\" parent: base type: \"batch\" until: cycle > 10 repeat: 2",
				"\"explore2\" parent: base type: test repeat: 3")
				.replace("int seeds <- 3 min: 1;", "int seeds <- 4 min: 1 max: 5;")
				.replace("update: \"x\";", "update: \"x\";\n\tbool flag <- true;")
				.replace("\"Count\" var: n min: 1 max: 10;", "\"Number\" var: n min: 2 max: 10 step: 1;")
				.replace("var: rate;", "var: rate;\n\tparameter \"Flag\" var: flag;")
				.replace("\"start\"", "\"go\"")
				.replace("\t\tmonitor \"Cycle\" value: cycle;\n", "")
				.replace("#red;", "#red;\n\t\tmonitor \"Rate\" value: rate;"),
				source.render(new ExperimentDraft("explore2", "test",
						List.of(new Facet("parent", "base"), new Facet("repeat", "3")),
						List.of(new Variable("seeds", "int", "4", "", "", "1", "5"), label,
								new Variable("flag", "bool", "true", "", "", "", "")),
						"\n\t\twrite \"go\";\n\t",
						List.of(new Parameter("Number", "n",
								List.of(new Facet("min", "2"), new Facet("max", "10"), new Facet("step", "1"))), rate,
								new Parameter("Flag", "flag", List.of())),
						List.of(n, new Monitor("Rate", "rate", List.of())))));
	}

	@Test
	void addsTheSectionsAnExperimentLacks() {
		final String model = "model m\nexperiment e {\n\tint a <- 1;\n}\n";
		// An experiment holding only a variable gains type and until in its header. A parameter,
		// an init and an output section are then added after the variable, in that order.
		assertEquals("""
				model m
				experiment e type: batch until: cycle > 1 {
					int a <- 1;
					parameter "A" var: a;
					init {
						write a;
					}
					output {
						monitor "M" value: a;
					}
				}
				""", edit(model, "experiment").render(new ExperimentDraft("e", "batch",
				List.of(new Facet("until", "cycle > 1")), List.of(new Variable("a", "int", "1", "", "", "", "")),
				"\n\t\twrite a;\n\t", List.of(new Parameter("A", "a", List.of())),
				List.of(new Monitor("M", "a", List.of())))));
	}

	@Test
	void refusesWhatTheFormCannotShowAndOffersOnlyParentsOutsideItsDescendants() {
		// Each model is refused when the source is built: a headless type, a declaration without a
		// block, a parameter titled by an expression, and text that does not parse.
		assertEquals(List.of("Edit this experiment's type directly in the source.", "This experiment has no block.",
				"Edit the title of the parameter 'parameter (1) var: x;' directly in the source (it is not a plain label).",
				"Fix the document's syntax errors first."),
				List.of("experiment e type: headless {}", "experiment e;", "experiment e {\n\tparameter (1) var: x;\n}",
						"experiment e {").stream().map(model -> assertThrows(IllegalArgumentException.class,
								() -> edit("model m\n" + model, "experiment")).getMessage()).toList());
		final String family = """
				model m
				experiment a {}
				experiment b parent: a {}
				experiment c parent: b {}
				experiment d {}
				""";
		final ExperimentSource a = edit(family, "experiment a");
		// b and c descend from a, so neither they nor a itself can be its parent and only d is
		// offered.
		assertEquals(List.of("d"), a.parentNames());
		// A creating source has no experiment to exclude, so every experiment is offered.
		assertEquals(List.of("a", "b", "c", "d"),
				new ExperimentSource(family, 0, PARSER, true, ExperimentDraft.GUI).parentNames());
		// 'experiment' has ten letters, so +11 lands on the name a, which selects the experiment.
		// +14 lands on the closing brace of '{}', which does not.
		assertTrue(a.isExperimentSelection(family.indexOf("experiment a") + 11, 0));
		assertFalse(a.isExperimentSelection(family.indexOf("experiment a {}") + 14, 0));
	}

	@Test
	void reportsTheMessagesOfTheDraft() {
		final ExperimentSource source = edit(MODEL, "explore");
		final Variable seeds = source.draft().variables().getFirst();
		// A name already used by another experiment is refused.
		assertEquals("An experiment named 'base' already exists.", source.validationError(draft("base", null, null, null)));
		assertEquals("Experiment name is required.", source.validationError(draft(" ", null, null, null)));
		assertEquals("Use the dedicated field for type.", draft("x", List.of(new Facet("type", "gui")), null, null)
				.validationError());
		assertEquals("Enter a value for facet until.", draft("x", List.of(new Facet("until", " ")), null, null)
				.validationError());
		// Two variables with the same name are refused.
		assertEquals("Duplicate attribute: seeds", draft("x", null, List.of(seeds, seeds), null).validationError());
		// Parameters and monitors are numbered from 1 in messages.
		assertEquals("Parameter 1: choose the variable (var:).",
				draft("x", null, null, List.of(new Parameter("P", "", null))).validationError());
		assertEquals("Monitor 1: enter the monitored value.", new ExperimentDraft("x", null, null, null, null, null,
				List.of(new Monitor("M", " ", null))).validationError());
	}

	/**
	 * Builds a draft with only name, facets, variables and parameters set, the other fields null.
	 */
	private static ExperimentDraft draft(final String name, final List<Facet> facets, final List<Variable> variables,
			final List<Parameter> parameters) {
		return new ExperimentDraft(name, null, facets, variables, null, parameters, null);
	}
}
