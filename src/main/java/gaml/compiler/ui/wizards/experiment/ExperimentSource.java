package gaml.compiler.ui.wizards.experiment;

import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.GamlPackage;
import gaml.compiler.gaml.S_Callable;
import gaml.compiler.gaml.S_Definition;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.S_Global;
import gaml.compiler.gaml.S_Reflex;
import gaml.compiler.gaml.Statement;
import gaml.compiler.gaml.StringLiteral;
import gaml.compiler.gaml.TypeRef;
import gaml.compiler.gaml.VariableRef;
import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;

/**
 * An experiment of a GAML document, read into an {@link ExperimentDraft} and written back as text patches.
 *
 * <ul>
 *   <li>an unchanged draft returns the document <strong>verbatim</strong>;
 *   <li>each changed part — the name, the header facets, an attribute, a parameter, the init body, a monitor — is patched
 *       in place, its surroundings untouched;
 *   <li>statements the draft does not model are left as they are.
 * </ul>
 */
public final class ExperimentSource {

	/** The placeholder spliced in as the init body while computing where that body starts and ends. */
	private static final String MARKER = "/*__experiment_wizard_init__*/";

	/** A replacement of {@code length} characters at {@code offset} by {@code text}. */
	private record Patch(int offset, int length, String text) {}

	/** The attribute facets, in the order they are written. */
	private static final List<String> ATTRIBUTE_FACETS = List.of("init", "update", "function", "min", "max");

	private final String source;
	private final List<String> otherNames = new ArrayList<>();
	/** Each experiment's {@code parent} facet text, empty when it has none. */
	private final Map<String, String> experimentParents = new LinkedHashMap<>();
	private final List<String> globalNames = new ArrayList<>();

	/** Null when a new experiment is created. */
	private final S_Experiment experiment;
	private final List<S_Definition> attributeNodes = new ArrayList<>();
	private final List<Statement> parameterNodes = new ArrayList<>();
	private final List<Statement> monitorNodes = new ArrayList<>();
	/** The experiment's {@code output} blocks. */
	private final List<Statement> outputs = new ArrayList<>();
	private S_Reflex initNode;
	/** Statements deleted by the current {@link #render}; insertion anchors skip them. */
	private final Set<Statement> removed = new HashSet<>();
	private final ExperimentDraft original;

	/**
	 * @param creation
	 *            create a new experiment instead of editing the one around {@code offset}
	 * @param type
	 *            the new experiment's type when {@code creation} is true
	 */
	public ExperimentSource(final String source, final int offset, final IParser parser, final boolean creation,
			final String type) {
		this.source = source;
		final IParseResult result = parser.parse(new StringReader(source));
		// Everything below reads node offsets from the parse tree, so only documents that parse
		// cleanly are edited.
		if (result.hasSyntaxErrors()) throw new IllegalArgumentException("Fix the document's syntax errors first.");
		final EObject model = result.getRootASTElement();
		S_Experiment found = null;
		if (!creation) {
			// The smallest containing node wins.
			int best = Integer.MAX_VALUE;
			for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
				final EObject each = it.next();
				if (each instanceof S_Experiment e) {
					final INode n = NodeModelUtils.findActualNodeFor(e);
					// The range is half-open, [offset, endOffset). Among nested experiments, the
					// strictly shorter node wins; on equal lengths the first one found stays.
					if (offset >= n.getOffset() && offset < n.getEndOffset() && n.getLength() < best) {
						best = n.getLength();
						found = e;
					}
				}
			}
			if (found == null) throw new IllegalArgumentException("Place the cursor in an experiment declaration.");
		}
		experiment = found;
		// Experiments without a name are skipped.
		for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
			final EObject each = it.next();
			if (each instanceof S_Experiment e && e.getName() != null) {
				// The edited experiment is left out of otherNames so that keeping its own name is
				// no clash. Its parent is still recorded so parentNames can walk through it.
				if (e != experiment) { otherNames.add(e.getName()); }
				final Facet parent = facet(e, "parent");
				experimentParents.put(e.getName(), parent == null ? "" : text(parent.getExpr()).trim());
			}
		}
		for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
			final EObject each = it.next();
			if (each instanceof S_Global g && g.getBlock() != null) {
				for (final Statement statement : g.getBlock().getStatements()) {
					// Only variable declarations of global blocks count. Callables and
					// declaration-like statements are left out.
					if (isDeclaration(statement) && !isStatementKeyword(keyword(statement))) {
						globalNames.add(((S_Definition) statement).getName());
					}
				}
			}
		}
		original = creation ? ExperimentDraft.empty(type) : read();
	}

	/** The names of the variables declared in the global blocks. */
	public List<String> globalNames() { return List.copyOf(globalNames); }

	/**
	 * The other experiments that may be chosen as parent: those whose parent chain does not reach the edited experiment.
	 */
	public List<String> parentNames() {
		return otherNames.stream().filter(candidate -> {
			// A seen set stops the walk on a cycle in the parent chain.
			final Set<String> seen = new HashSet<>();
			// This follows parent facets upwards from the candidate. A name with no recorded entry
			// ends the walk with null. In creation mode nothing is rejected, so every other
			// experiment is offered.
			for (String ancestor = candidate; ancestor != null && seen.add(ancestor); ancestor = experimentParents.get(ancestor)) {
				if (!isCreation() && ancestor.equals(original.name())) return false;
			}
			return true;
		}).distinct().sorted().toList();
	}

	/** What the page holds on open. */
	public ExperimentDraft draft() { return original; }

	public boolean isCreation() { return experiment == null; }

	/**
	 * Whether [start, start + length) lies within the experiment's header or covers the whole experiment.
	 */
	public boolean isExperimentSelection(final int start, final int length) {
		if (experiment == null || start < 0 || length < 0) return false;
		final INode me = NodeModelUtils.findActualNodeFor(experiment);
		final int bodyStart = experiment.getBlock() == null ? me.getEndOffset()
				: NodeModelUtils.findActualNodeFor(experiment.getBlock()).getOffset();
		// The end is computed as a long so that start + length cannot overflow int.
		final long end = (long) start + length;
		// Either the selection lies between the experiment's start and its block's opening, or it
		// spans the whole experiment.
		return start >= me.getOffset() && end <= bodyStart || start <= me.getOffset() && end >= me.getEndOffset();
	}

	/** The names of the experiment's attributes. */
	public List<String> attributeNames() { return original.variables().stream().map(SpeciesDraft.Variable::name).toList(); }

	// ----------------------------------------------------------------------------------------------
	// Reading — which statements the page models and where each lives; values are taken as the source spells them.
	// ----------------------------------------------------------------------------------------------

	/**
	 * Reads the experiment into a draft, rejecting header facets the page cannot represent.
	 */
	private ExperimentDraft read() {
		if (experiment.getBlock() == null) throw new IllegalArgumentException("This experiment has no block.");
		String type = "gui";
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final Facet facet : experiment.getFacets()) {
			final String key = key(facet);
			// Operator-like keys, block values, facets without an expression and "name" cannot be
			// shown as plain key/value rows. The whole edit is refused.
			if (!SpeciesDraft.isIdentifier(key) || facet.getBlock() != null || facet.getExpr() == null
					|| "name".equals(key)) throw new IllegalArgumentException("Edit this experiment's " + key + " facet directly in the source.");
			final String value = text(facet.getExpr()).trim();
			if ("type".equals(key)) {
				// The type is kept unquoted, so type: gui and type: "gui" read the same. A changed
				// type is written back unquoted.
				type = unquote(value);
				if (!ExperimentDraft.TYPES.contains(type))
					throw new IllegalArgumentException("Edit this experiment's type directly in the source.");
			} else { facets.add(new SpeciesDraft.Facet(key, value)); }
		}
		final List<SpeciesDraft.Variable> variables = new ArrayList<>();
		final List<ExperimentDraft.Parameter> parameters = new ArrayList<>();
		final List<ExperimentDraft.Monitor> monitors = new ArrayList<>();
		String init = "";
		for (final Statement statement : experiment.getBlock().getStatements()) {
			final String kind = keyword(statement);
			if ("parameter".equals(kind)) {
				parameterNodes.add(statement);
				parameters.add(readParameter(statement));
			} else if (isDeclaration(statement) && !isStatementKeyword(kind)) {
				attributeNodes.add((S_Definition) statement);
				variables.add(readAttribute((S_Definition) statement));
			} else if (statement instanceof S_Reflex reflex && "init".equals(reflex.getKey()) && initNode == null) {
				// Only the first init block is modelled.
				initNode = reflex;
				init = body(reflex);
			} else if ("output".equals(kind) && statement.getBlock() != null) {
				// Monitors are read from the output blocks only.
				outputs.add(statement);
				for (final Statement inner : statement.getBlock().getStatements())
					if ("monitor".equals(keyword(inner))) {
						monitorNodes.add(inner);
						monitors.add(readMonitor(inner));
					}
			}
		}
		return new ExperimentDraft(experiment.getName(), type, facets, variables, init, parameters, monitors);
	}

	/** A named definition that is not a callable. */
	private static boolean isDeclaration(final Statement statement) {
		return statement instanceof S_Definition d && !(d instanceof S_Callable);
	}

	/**
	 * Keywords written like a declaration that are not attributes.
	 */
	private static boolean isStatementKeyword(final String keyword) {
		return List.of("parameter", "monitor", "method", "test", "state", "task", "plan", "perceive", "rule")
				.contains(keyword);
	}

	/** The statement's keyword as the source spells it — [S_Definition] exposes it only through its type expression. */
	private static String keyword(final Statement statement) {
		if (statement instanceof S_Definition d) {
			// This returns null when the type expression is not a TypeRef.
			// isStatementKeyword(null) is false.
			return d.getTkey() instanceof TypeRef ref ? text(ref).trim() : null;
		}
		return statement.getKey();
	}

	private static SpeciesDraft.Variable readAttribute(final S_Definition definition) {
		// There is one column per entry of ATTRIBUTE_FACETS, in that order. An absent facet stays
		// "". Other facets are not modelled and stay untouched in the source.
		final String[] values = { "", "", "", "", "" };
		for (final Facet facet : definition.getFacets()) {
			final int column = ATTRIBUTE_FACETS.indexOf(attributeKey(facet));
			if (column >= 0 && facet.getExpr() != null) { values[column] = text(facet.getExpr()).trim(); }
		}
		return new SpeciesDraft.Variable(definition.getName(), text(definition.getTkey()).trim(), values[0], values[1],
				values[2], values[3], values[4]);
	}

	/** The {@code ->} and {@code <-} forms read as {@code function} and {@code init}. */
	private static String attributeKey(final Facet facet) {
		final String key = key(facet);
		return switch (key) {
			case "->" -> "function";
			case "<-" -> "init";
			default -> key;
		};
	}

	/**
	 * The title of a parameter or monitor; anything but a name, a string literal or a variable reference is rejected.
	 */
	private static String title(final Statement statement, final String kind) {
		if (statement instanceof S_Definition d) return d.getName();
		if (statement.getExpr() instanceof StringLiteral literal) return literal.getOp();
		if (statement.getExpr() instanceof VariableRef) return text(statement.getExpr()).trim();
		throw new IllegalArgumentException("Edit the title of the " + kind + " '" + text(statement).trim()
				+ "' directly in the source (it is not a plain label).");
	}

	private static ExperimentDraft.Parameter readParameter(final Statement statement) {
		String variable = "";
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final Facet facet : statement.getFacets()) {
			final String key = key(facet);
			if ("var".equals(key)) {
				variable = value(facet);
			} else if (!"name".equals(key)) { facets.add(new SpeciesDraft.Facet(key, value(facet))); }
		}
		return new ExperimentDraft.Parameter(title(statement, "parameter"), variable, facets);
	}

	private static ExperimentDraft.Monitor readMonitor(final Statement statement) {
		String value = "";
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final Facet facet : statement.getFacets()) {
			final String key = key(facet);
			if ("value".equals(key)) {
				value = value(facet);
			} else if (!"name".equals(key)) { facets.add(new SpeciesDraft.Facet(key, value(facet))); }
		}
		return new ExperimentDraft.Monitor(title(statement, "monitor"), value, facets);
	}

	/** A facet's value spelled as the source spells it — an expression, or a block. */
	private static String value(final Facet facet) {
		if (facet.getExpr() != null) return text(facet.getExpr()).trim();
		return facet.getBlock() == null ? "" : text(facet.getBlock()).trim();
	}

	/** The key without its trailing colon. */
	private static String key(final Facet facet) {
		final String raw = facet.getKey() == null ? "" : facet.getKey().trim();
		// For example, "var:" gives "var". Operator keys such as "<-" carry no colon and are
		// returned as they are.
		return raw.endsWith(":") ? raw.substring(0, raw.length() - 1).trim() : raw;
	}

	/** The value without surrounding double or single quotes. */
	private static String unquote(final String value) {
		// The length check keeps a lone quote from counting as both the opening and the closing
		// quote.
		return value.length() >= 2
				&& (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))
				? value.substring(1, value.length() - 1) : value;
	}

	/**
	 * The text between a block's outer braces, comments and layout included.
	 */
	private static String body(final Statement statement) {
		final String text = NodeModelUtils.findActualNodeFor(statement.getBlock()).getText();
		return text.substring(text.indexOf('{') + 1, text.lastIndexOf('}'));
	}

	private static Facet facet(final Statement statement, final String key) {
		for (final Facet facet : statement.getFacets()) { if (key(facet).equals(key)) return facet; }
		return null;
	}

	private static Facet attributeFacet(final S_Definition statement, final String key) {
		for (final Facet facet : statement.getFacets()) { if (attributeKey(facet).equals(key)) return facet; }
		return null;
	}

	/** The node's text, each comment replaced by a space. */
	private static String text(final EObject node) {
		final INode n = NodeModelUtils.findActualNodeFor(node);
		final StringBuilder out = new StringBuilder();
		for (final ILeafNode leaf : n.getLeafNodes()) { out.append(leaf.isHidden() && !leaf.getText().isBlank() ? " " : leaf.getText()); }
		return out.toString();
	}

	/** The draft's own error, else a clash with another experiment's name. */
	public String validationError(final ExperimentDraft draft) {
		final String core = draft.validationError();
		if (core != null) return core;
		if (otherNames.contains(draft.name())) return "An experiment named '" + draft.name() + "' already exists.";
		return null;
	}

	/** The names of the other experiments in the document. */
	public Set<String> otherExperimentNames() { return new TreeSet<>(otherNames); }

	/**
	 * The text before and after the init body, found by rendering the draft with {@link #MARKER} as its init.
	 */
	public ActionBodyContext bodyContext(final ExperimentDraft draft, final URI file) {
		// The init is swapped for the marker so the rendered text can be split at the point where
		// the body goes.
		final String rendered = render(new ExperimentDraft(draft.name(), draft.type(), draft.facets(), draft.variables(),
				MARKER, draft.parameters(), draft.monitors()));
		final int at = rendered.indexOf(MARKER);
		// The marker must occur exactly once, or the prefix and suffix would be ambiguous.
		if (at < 0 || rendered.indexOf(MARKER, at + 1) >= 0)
			throw new IllegalStateException("The document already contains the experiment wizard marker.");
		return new ActionBodyContext(file, rendered.substring(0, at), rendered.substring(at + MARKER.length()));
	}

	// ----------------------------------------------------------------------------------------------
	// Rendering — replace the parts that changed, leave every other byte alone.
	// ----------------------------------------------------------------------------------------------

	public String render(final ExperimentDraft draft) {
		if (experiment == null) return create(draft);
		// An unchanged draft returns the document as it came.
		if (draft.equals(original)) return source;
		// The removed set persists between calls (bodyContext renders too), so it is reset before
		// each render.
		removed.clear();
		final List<Patch> patches = new ArrayList<>();
		// The order matters. Attributes, parameters and init can all be inserted at the same
		// anchor offset, and the stable sort puts them in the text in this call order. Each step
		// also marks its deletions in removed before the later steps ask anchor for a surviving
		// statement.
		patchName(draft, patches);
		patchHeader(draft, patches);
		patchAttributes(draft, patches);
		patchParameters(draft, patches);
		patchInit(draft, patches);
		patchMonitors(draft, patches);
		if (patches.isEmpty()) return source;
		// List.sort is stable. Insertions at the same offset therefore keep the order in which the
		// patch methods added them. Applied back to front, the earlier one ends up first in the
		// text.
		patches.sort(Comparator.comparingInt(Patch::offset));
		final StringBuilder out = new StringBuilder(source);
		for (int i = patches.size() - 1; i >= 0; i--) { // Back to front, so no offset behind a patch has moved.
			final Patch patch = patches.get(i);
			out.replace(patch.offset(), patch.offset() + patch.length(), patch.text());
		}
		return out.toString();
	}

	// -- The name ---------------------------------------------------------------------------------

	/** A quoted name stays quoted. */
	private void patchName(final ExperimentDraft draft, final List<Patch> patches) {
		if (draft.name().equals(original.name())) return;
		final INode name = NodeModelUtils.findNodesForFeature(experiment, GamlPackage.Literals.GAML_DEFINITION__NAME).getFirst();
		// A name spelled as a string literal keeps that form. Otherwise quoteName decides how to
		// spell it.
		final boolean quoted = name.getText().trim().startsWith("\"") || name.getText().trim().startsWith("'");
		replaceTokens(patches, name, quoted ? ExperimentDraft.quote(draft.name()) : ExperimentDraft.quoteName(draft.name()));
	}

	// -- The header and the facets ----------------------------------------------------------------

	/** The type and the other header facets; new ones are appended to the header. */
	private void patchHeader(final ExperimentDraft draft, final List<Patch> patches) {
		final StringBuilder added = new StringBuilder();
		if (!draft.type().equals(original.type())) {
			final Facet facet = facet(experiment, "type");
			if (facet != null) { replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet.getExpr()), draft.type()); }
			else { added.append(" type: ").append(draft.type()); }
		}
		patchFacets(experiment, original.facets(), draft.facets(), patches, added);
		if (!added.isEmpty()) { patches.add(new Patch(headerEnd(experiment), 0, added.toString())); }
	}

	/** Changed facets are replaced, added ones appended to {@code added}, removed ones deleted. */
	private void patchFacets(final Statement owner, final List<SpeciesDraft.Facet> before, final List<SpeciesDraft.Facet> after,
			final List<Patch> patches, final StringBuilder added) {
		for (final SpeciesDraft.Facet facet : after) {
			final String old = find(before, facet.name());
			// The comparison is made on trimmed values. Appended facets each carry a leading space
			// so they join the header.
			if (old == null) { added.append(' ').append(facet.name()).append(": ").append(facet.value().trim()); }
			else if (!old.equals(facet.value().trim())) {
				final Facet existing = facet(owner, facet.name());
				replaceTokens(patches,
						NodeModelUtils.findActualNodeFor(existing.getExpr() != null ? existing.getExpr() : existing.getBlock()),
						facet.value().trim());
			}
		}
		for (final SpeciesDraft.Facet facet : before) {
			if (find(after, facet.name()) == null) { removeFacet(patches, facet(owner, facet.name())); }
		}
	}

	private static String find(final List<SpeciesDraft.Facet> facets, final String name) {
		for (final SpeciesDraft.Facet facet : facets) { if (facet.name().equals(name)) return facet.value().trim(); }
		return null;
	}

	// -- The attributes ---------------------------------------------------------------------------

	/** Kept attributes are patched token by token; new ones are appended after the last remaining attribute. */
	private void patchAttributes(final ExperimentDraft draft, final List<Patch> patches) {
		final int[] matches = align(original.variables(), draft.variables());
		// This is indexed by old position. read() fills attributeNodes and original.variables() in
		// the same order, so index k names the same attribute in both. The same holds for the
		// parameter and monitor lists.
		final boolean[] matched = new boolean[attributeNodes.size()];
		final StringBuilder appended = new StringBuilder();
		final String indent = memberIndent();
		for (int i = 0; i < matches.length; i++) {
			final SpeciesDraft.Variable variable = draft.variables().get(i);
			if (matches[i] < 0) {
				appended.append(newline()).append(indent).append(attribute(variable));
				continue;
			}
			matched[matches[i]] = true;
			final SpeciesDraft.Variable old = original.variables().get(matches[i]);
			if (old.equals(variable)) continue;
			final S_Definition statement = attributeNodes.get(matches[i]);
			if (!old.type().equals(variable.type())) { replaceTokens(patches, NodeModelUtils.findActualNodeFor(statement.getTkey()), variable.type()); }
			if (!old.name().equals(variable.name())) {
				replaceTokens(patches, NodeModelUtils.findNodesForFeature(statement, GamlPackage.Literals.GAML_DEFINITION__NAME).getFirst(),
						variable.name());
			}
			final StringBuilder added = new StringBuilder();
			final String[] before = values(old);
			final String[] after = values(variable);
			for (int c = 0; c < ATTRIBUTE_FACETS.size(); c++) {
				if (before[c].equals(after[c].trim())) continue;
				final Facet facet = attributeFacet(statement, ATTRIBUTE_FACETS.get(c));
				// A blank value clears the facet. A facet that is missing, or that is not a plain
				// expression, is written anew after the header instead.
				if (after[c].isBlank()) {
					if (facet != null) { removeFacet(patches, facet); }
				} else if (facet != null && facet.getExpr() != null) {
					replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet.getExpr()), after[c].trim());
				} else { added.append(facetSyntax(ATTRIBUTE_FACETS.get(c), after[c])); }
			}
			if (!added.isEmpty()) { patches.add(new Patch(headerEnd(statement), 0, added.toString())); }
		}
		for (int i = 0; i < matched.length; i++) {
			if (!matched[i]) { removeStatement(patches, attributeNodes.get(i)); }
		}
		// Each new attribute starts on its own line at the members' indent. It goes after the last
		// surviving attribute, else just inside the experiment's opening brace.
		if (!appended.isEmpty()) { patches.add(new Patch(anchor(attributeNodes), 0, appended.toString())); }
	}

	private static String[] values(final SpeciesDraft.Variable variable) {
		return new String[] { variable.init().trim(), variable.update().trim(), variable.function().trim(), variable.min().trim(),
				variable.max().trim() };
	}

	/**
	 * A new facet's syntax — the assignment forms for {@code init} and {@code function}, the colon form for the rest.
	 */
	private static String facetSyntax(final String key, final String value) {
		return switch (key) {
			case "init" -> " <- " + value.trim();
			case "function" -> " -> " + value.trim();
			default -> " " + key + ": " + value.trim();
		};
	}

	private static String attribute(final SpeciesDraft.Variable variable) {
		final StringBuilder out = new StringBuilder(variable.type()).append(' ').append(variable.name());
		final String[] values = values(variable);
		for (int i = 0; i < values.length; i++) {
			if (!values[i].isEmpty()) { out.append(facetSyntax(ATTRIBUTE_FACETS.get(i), values[i])); }
		}
		return out.append(';').toString();
	}

	// -- The parameters and monitors --------------------------------------------------------------

	/** Parameters align the same way as attributes; removed ones are deleted with their line when it holds nothing else. */
	private void patchParameters(final ExperimentDraft draft, final List<Patch> patches) {
		final int[] matches = align(original.parameters(), draft.parameters());
		final boolean[] matched = new boolean[parameterNodes.size()];
		final StringBuilder appended = new StringBuilder();
		final String indent = memberIndent();
		for (int i = 0; i < matches.length; i++) {
			final ExperimentDraft.Parameter parameter = draft.parameters().get(i);
			if (matches[i] < 0) {
				appended.append(newline()).append(indent).append(ExperimentWizard.parameter(parameter));
				continue;
			}
			matched[matches[i]] = true;
			final ExperimentDraft.Parameter old = original.parameters().get(matches[i]);
			if (old.equals(parameter)) continue;
			final Statement statement = parameterNodes.get(matches[i]);
			if (!old.title().equals(parameter.title())) { patchTitle(statement, parameter.title(), patches); }
			final StringBuilder added = new StringBuilder();
			patchRequired(statement, "var", old.variable(), parameter.variable(), patches, added);
			patchFacets(statement, old.facets(), parameter.facets(), patches, added);
			if (!added.isEmpty()) { patches.add(new Patch(headerEnd(statement), 0, added.toString())); }
		}
		for (int i = 0; i < matched.length; i++) {
			if (!matched[i]) { removeStatement(patches, parameterNodes.get(i)); }
		}
		if (!appended.isEmpty()) {
			// New parameters follow the last remaining parameter, else the last remaining attribute.
			final int at = anchor(parameterNodes, attributeNodes);
			patches.add(new Patch(at, 0, appended.toString()));
		}
	}

	/**
	 * Monitors live inside {@code output} blocks: new ones go into an existing output, or into a new one when the
	 * experiment has neither monitors nor outputs.
	 */
	private void patchMonitors(final ExperimentDraft draft, final List<Patch> patches) {
		final int[] matches = align(original.monitors(), draft.monitors());
		final boolean[] matched = new boolean[monitorNodes.size()];
		final List<ExperimentDraft.Monitor> added = new ArrayList<>();
		for (int i = 0; i < matches.length; i++) {
			final ExperimentDraft.Monitor monitor = draft.monitors().get(i);
			if (matches[i] < 0) { added.add(monitor); continue; }
			matched[matches[i]] = true;
			final ExperimentDraft.Monitor old = original.monitors().get(matches[i]);
			if (old.equals(monitor)) continue;
			final Statement statement = monitorNodes.get(matches[i]);
			if (!old.title().equals(monitor.title())) { patchTitle(statement, monitor.title(), patches); }
			final StringBuilder addedFacets = new StringBuilder();
			patchRequired(statement, "value", old.value(), monitor.value(), patches, addedFacets);
			patchFacets(statement, old.facets(), monitor.facets(), patches, addedFacets);
			if (!addedFacets.isEmpty()) { patches.add(new Patch(headerEnd(statement), 0, addedFacets.toString())); }
		}
		for (int i = 0; i < matched.length; i++) {
			if (!matched[i]) { removeStatement(patches, monitorNodes.get(i)); }
		}
		if (added.isEmpty()) return;
		final String newline = newline();
		final StringBuilder out = new StringBuilder();
		// This holds the monitors not deleted earlier in this render.
		final List<Statement> live = monitorNodes.stream().filter(n -> !removed.contains(n)).toList();
		// No monitor and no output block: a new output block is added before the experiment's closing brace.
		if (monitorNodes.isEmpty() && outputs.isEmpty()) {
			final String indent = memberIndent();
			out.append(newline).append(indent).append("output {");
			for (final ExperimentDraft.Monitor monitor : added) {
				out.append(newline).append(indent).append('\t').append(ExperimentWizard.monitor(monitor));
			}
			out.append(newline).append(indent).append('}');
			patches.add(new Patch(beforeClosing(), 0, out.toString()));
			return;
		}
		// After the last surviving monitor; when none survives, at the start of the output block that held the first
		// monitor, or of the first output block.
		final Statement outputDirective = live.isEmpty() ? monitorNodes.isEmpty() ? outputs.getFirst()
				: (Statement) monitorNodes.getFirst().eContainer().eContainer() : null;
		// After a surviving monitor, its own indent is used. At the top of an output block, the
		// block's indent plus one tab is used.
		final String indent = outputDirective == null ? lineIndent(NodeModelUtils.findActualNodeFor(live.getLast()).getOffset())
				: lineIndent(NodeModelUtils.findActualNodeFor(outputDirective).getOffset()) + "\t";
		for (final ExperimentDraft.Monitor monitor : added) { out.append(newline).append(indent).append(ExperimentWizard.monitor(monitor)); }
		final int at = outputDirective == null ? NodeModelUtils.findActualNodeFor(live.getLast()).getEndOffset()
				: afterBrace(outputDirective);
		patches.add(new Patch(at, 0, out.toString()));
	}

	/** A required facet: replaced in place, appended to {@code added} when missing, refused when it is a block. */
	private static void patchRequired(final Statement statement, final String key, final String old, final String value,
			final List<Patch> patches, final StringBuilder added) {
		// old comes from read() already trimmed, so only the new value needs trimming.
		if (old.equals(value.trim())) return;
		final Facet facet = facet(statement, key);
		if (facet != null && facet.getExpr() != null) { replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet.getExpr()), value.trim()); }
		else if (facet != null) throw new IllegalArgumentException("Edit the " + key + " facet directly in the source.");
		else { added.append(' ').append(key).append(": ").append(value.trim()); }
	}

	/** A parameter or monitor title, rewritten as a quoted string. */
	private static void patchTitle(final Statement statement, final String title, final List<Patch> patches) {
		replaceTokens(patches, statement instanceof S_Definition d
				? NodeModelUtils.findNodesForFeature(d, GamlPackage.Literals.GAML_DEFINITION__NAME).getFirst()
						: NodeModelUtils.findActualNodeFor(statement.getExpr()),
				ExperimentDraft.quote(title));
	}

	// -- The init block ---------------------------------------------------------------------------

	/**
	 * Replaces the text between the init block's braces, or adds an init block after the parameters and attributes.
	 */
	private void patchInit(final ExperimentDraft draft, final List<Patch> patches) {
		if (draft.init().equals(original.init())) return;
		if (initNode != null) {
			final INode block = NodeModelUtils.findActualNodeFor(initNode.getBlock());
			// INode.getText starts at the total offset, leading layout and comments included. The
			// brace index is therefore added to getTotalOffset, not getOffset.
			final int start = block.getTotalOffset() + block.getText().indexOf('{') + 1;
			final int end = block.getTotalOffset() + block.getText().lastIndexOf('}');
			// Only the text between the braces is replaced, and it is written verbatim, layout
			// included. The braces and the init header keep their bytes.
			patches.add(new Patch(start, end - start, draft.init()));
			return;
		}
		// There is no init block to edit and nothing to write, so no empty block is added.
		if (draft.init().isBlank()) return;
		final String indent = memberIndent();
		// This is the same anchor patchParameters uses. Because this runs after it, new parameters
		// come out before a new init block.
		final int at = anchor(parameterNodes, attributeNodes);
		patches.add(new Patch(at, 0, newline() + indent + "init " + block(draft.init(), indent)));
	}

	// -- Creation ---------------------------------------------------------------------------------

	private String create(final ExperimentDraft draft) {
		final String newline = newline();
		final String block = ExperimentWizard.render(draft, null).replace("\n", newline);
		// Trailing whitespace is cut and one blank line left before the new experiment. Its line
		// breaks follow the document's style.
		return source.stripTrailing() + newline + newline + block;
	}

	private String block(final String body, final String indent) {
		final String newline = newline();
		// A body whose last line is blank already ends where the closing brace goes.
		final int lastBreak = body.lastIndexOf('\n');
		// For example, with the body "\n\tdo x;\n\t" the last line is blank, so the brace follows
		// directly. "do x;" becomes "{", newline, "do x;", newline, indent, "}".
		final boolean lastIsBlank = lastBreak >= 0 && body.substring(lastBreak + 1).isBlank();
		return "{" + (body.startsWith("\n") || body.startsWith("\r") ? "" : newline) + body
				+ (lastIsBlank ? "" : newline + indent) + "}";
	}

	// -- Alignment and offsets --------------------------------------------------------------------

	/**
	 * The longest-common-subsequence mapping from new entries to old ones (-1 = new); unmatched entries between two
	 * matches are paired in order.
	 */
	static <T> int[] align(final List<T> before, final List<T> after) {
		// lcs[i][j] holds the length of the longest common subsequence of before[i..] and
		// after[j..]. The table is filled from the back so that each cell reads cells already
		// computed, and the extra row and column stay 0 for the empty tails.
		final int n = before.size();
		final int m = after.size();
		final int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lcs[i][j] = before.get(i).equals(after.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		final int[] matches = new int[m];
		Arrays.fill(matches, -1);
		int i = 0;
		int j = 0;
		final List<int[]> common = new ArrayList<>();
		// This walks the table forwards, taking equal pairs. Otherwise it steps on the side that
		// keeps the longer subsequence, and on a tie it steps over the old entry.
		while (i < n && j < m) {
			if (before.get(i).equals(after.get(j))) { common.add(new int[] { i, j }); i++; j++; }
			else if (lcs[i + 1][j] >= lcs[i][j + 1]) { i++; }
			else { j++; }
		}
		common.add(new int[] { n, m });
		int from = 0;
		int to = 0;
		for (final int[] pair : common) {
			// Entries between two matches are paired in order, so an edited entry maps to its old
			// slot and is patched rather than deleted and re-added. For example, before [A, B, C]
			// and after [A, X, C] give the pairs (0,0) and (2,2), the gap pairs X with B, and the
			// result is [0, 1, 2]. Before [A, B] and after [A, B, D] give [0, 1, -1], so D is new.
			for (int a = from, b = to; a < pair[0] && b < pair[1]; a++, b++) { matches[b] = a; }
			if (pair[0] < n) { matches[pair[1]] = pair[0]; }
			from = pair[0] + 1;
			to = pair[1] + 1;
		}
		return matches;
	}

	/**
	 * Where a new section goes: after the last surviving statement of the first group that has one, else just inside the
	 * experiment's opening brace.
	 */
	@SafeVarargs
	private int anchor(final List<? extends Statement>... groups) {
		for (final List<? extends Statement> group : groups) {
			for (int i = group.size() - 1; i >= 0; i--) {
				if (!removed.contains(group.get(i)))
					return NodeModelUtils.findActualNodeFor(group.get(i)).getEndOffset();
			}
		}
		return afterBrace(experiment);
	}

	/** Just inside a statement's opening brace. */
	private static int afterBrace(final Statement statement) {
		final INode node = NodeModelUtils.findActualNodeFor(statement.getBlock());
		return node.getTotalOffset() + node.getText().indexOf('{') + 1;
	}

	/**
	 * Before the experiment's closing brace: at the brace when text precedes it on its line, else at the end of the
	 * previous line, but never before the opening brace.
	 */
	private int beforeClosing() {
		final INode block = NodeModelUtils.findActualNodeFor(experiment.getBlock());
		final int brace = block.getTotalOffset() + block.getText().lastIndexOf('}');
		// With no earlier "\n", lastIndexOf returns -1 and the line starts at 0.
		final int lineStart = source.lastIndexOf('\n', brace - 1) + 1;
		if (!source.substring(lineStart, brace).isBlank()) return brace;
		final int cut = lineStart - 1;
		// cut is the "\n" that ends the previous line. With "\r\n" it steps back one more so the
		// insertion lands before the whole line break. The max keeps it after the opening brace.
		return Math.max(cut > 0 && source.charAt(cut - 1) == '\r' ? cut - 1 : cut, afterBrace(experiment));
	}

	/** The indentation the existing members carry — matched rather than invented. */
	private String memberIndent() {
		// The first member that starts its own line gives the indent. With none, the experiment's
		// indent plus one tab is used.
		for (final Statement statement : experiment.getBlock().getStatements()) {
			final int offset = NodeModelUtils.findActualNodeFor(statement).getOffset();
			final int lineStart = source.lastIndexOf('\n', offset - 1) + 1;
			final String prefix = source.substring(lineStart, offset);
			if (prefix.isBlank()) return prefix;
		}
		return lineIndent(NodeModelUtils.findActualNodeFor(experiment).getOffset()) + "\t";
	}

	/**
	 * The end of a statement's last visible header token — before its block, or before its terminating {@code ;} when
	 * it has none. New facets are inserted there.
	 */
	private static int headerEnd(final Statement statement) {
		final INode node = NodeModelUtils.findActualNodeFor(statement);
		final int bound = statement.getBlock() == null ? node.getEndOffset()
				: NodeModelUtils.findActualNodeFor(statement.getBlock()).getOffset();
		ILeafNode header = null;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			// Hidden leaves never count as header, so new facets go right after the last real
			// token. Without a block, the final ";" is skipped: in "int x <- 1;" the insertion
			// point is just after "1".
			if (leaf.getOffset() >= bound) return header.getEndOffset();
			if (leaf.isHidden()) { continue; }
			if (statement.getBlock() == null && ";".equals(leaf.getText()) && leaf.getEndOffset() == bound) continue;
			header = leaf;
		}
		return header.getEndOffset();
	}

	/** The spaces and tabs that start the line holding {@code offset}. */
	private String lineIndent(final int offset) {
		final int start = source.lastIndexOf('\n', offset - 1) + 1;
		int end = start;
		while (end < source.length() && (source.charAt(end) == ' ' || source.charAt(end) == '\t')) { end++; }
		return source.substring(start, end);
	}

	/**
	 * A single "\r\n" anywhere makes every inserted line break "\r\n".
	 */
	private String newline() { return source.contains("\r\n") ? "\r\n" : "\n"; }

	// -- Removal ----------------------------------------------------------------------------------

	/** Deletes a statement, with its whole line when nothing else is on it. */
	private void removeStatement(final List<Patch> out, final Statement statement) {
		removed.add(statement);
		final INode node = NodeModelUtils.findActualNodeFor(statement);
		int start = node.getOffset();
		int end = node.getEndOffset();
		final int lineBegin = source.lastIndexOf('\n', start - 1) + 1;
		final int lineEnd = source.indexOf('\n', end);
		final int lineClose = lineEnd < 0 ? source.length() : lineEnd;
		// "\r" is dropped so a CRLF line ending still counts as nothing after the statement.
		final String trailing = source.substring(end, lineClose).replace("\r", "");
		if (source.substring(lineBegin, start).isBlank() && trailing.isBlank()) {
			start = lineBegin;
			// The whole line goes, its line break included. On the last line without a break, the
			// deletion runs to the end of the source.
			end = Math.min(source.length(), lineClose + 1);
		}
		out.add(new Patch(start, end - start, ""));
	}

	/**
	 * Deletes a facet's tokens and whitespace, keeping its comments; the spaces before it go too when it holds no comment.
	 */
	private void removeFacet(final List<Patch> out, final Facet facet) {
		final INode node = NodeModelUtils.findActualNodeFor(facet);
		int start = node.getOffset();
		// This steps back over the spaces and tabs before the facet. They are only deleted below
		// when the facet holds no comment.
		while (start > 0 && (source.charAt(start - 1) == ' ' || source.charAt(start - 1) == '\t')) { start--; }
		boolean commented = false;
		for (final ILeafNode leaf : node.getLeafNodes()) { commented |= leaf.isHidden() && !leaf.getText().isBlank(); }
		if (!commented && start < node.getOffset()) { out.add(new Patch(start, node.getOffset() - start, "")); }
		for (final ILeafNode leaf : node.getLeafNodes()) {
			// Leaves before node.getOffset() are leading layout and are not touched. Inside the
			// facet, tokens and whitespace are deleted and comments kept.
			if (leaf.getOffset() >= node.getOffset() && (!leaf.isHidden() || leaf.getText().isBlank())) {
				out.add(new Patch(leaf.getOffset(), leaf.getLength(), ""));
			}
		}
	}

	/**
	 * Replaces a node's visible tokens by {@code text}. When comments lie between them, each token is patched on its own
	 * so the comments stay.
	 */
	private static void replaceTokens(final List<Patch> out, final INode node, final String text) {
		ILeafNode first = null;
		ILeafNode last = null;
		boolean hasInnerComment = false;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			if (leaf.isHidden()) {
				// A comment before the first visible token lies outside the replaced span anyway.
				// Only a comment after it forces token-by-token patching.
				if (first != null && !leaf.getText().isBlank()) { hasInnerComment = true; }
				continue;
			}
			if (first == null) { first = leaf; }
			last = leaf;
		}
		if (first == null) return;
		if (!hasInnerComment || first == last) { out.add(new Patch(first.getOffset(), last.getEndOffset() - first.getOffset(), text)); return; }
		boolean written = false;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			if (leaf.isHidden()) continue;
			out.add(new Patch(leaf.getOffset(), leaf.getLength(), written ? "" : text));
			written = true;
		}
	}
}
