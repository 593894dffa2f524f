/*
 * Parses a GAML source text, finds the innermost species, grid or class declaration that encloses
 * an offset, and exposes its header and attributes as a SpeciesDraft for a wizard to edit. The
 * constructor fixes the source, the parsed model, the selected declaration and its kind, and every
 * later method reads this shared state. validationError checks an edited draft against naming,
 * inheritance, kind and syntax rules, ending with a reparse of the rendered text. render either
 * appends a new declaration when nothing was selected, or splices token-level patches into the
 * unchanged source. context and parentNames supply inherited attributes and the parent choices
 * drawn from declarations visible to the selection.
 */
package gaml.compiler.ui.wizards.species;

import gaml.compiler.gaml.Array;
import gaml.compiler.gaml.Expression;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.FacetsAndBlock;
import gaml.compiler.gaml.Model;
import gaml.compiler.gaml.S_Callable;
import gaml.compiler.gaml.S_Definition;
import gaml.compiler.gaml.S_Global;
import gaml.compiler.gaml.S_Species;
import gaml.compiler.gaml.Statement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;

/**
 * Full-fidelity facade for editing species, grid or class declarations without losing header expressions,
 * inheritance, or any source outside replaced header/body token ranges.
 */
public final class SpeciesSource {

	/**
	 * Patch offsets in render are positions in this exact text, so it must stay the string that
	 * was parsed.
	 */
	private final String source;
	private final IParser parser;
	private final Model model;
	private final S_Species species;
	/**
	 * The header read at construction; render compares drafts with it, and validationError rejects
	 * any body change relative to it.
	 */
	private final SpeciesDraft original;
	private final SpeciesWizard.Kind kind;

	public SpeciesSource(final String source, final int offset, final IParser parser) {
		this(source, offset, parser, SpeciesWizard.Kind.SPECIES);
	}

	public SpeciesSource(final String source, final int offset, final IParser parser,
		final SpeciesWizard.Kind defaultKind) {
		this.source = source;
		this.parser = parser;
		// The whole document is reparsed here, and any syntax error aborts construction before a
		// selection is attempted.
		final IParseResult result = parser.parse(new StringReader(source));
		if (result.hasSyntaxErrors()) throw new IllegalArgumentException("Fix the document's syntax errors first.");
		final EObject root = result.getRootASTElement();
		if (!(root instanceof Model)) throw new IllegalArgumentException(
			"Species declarations require a GAML model, not an experiment file.");
		model = (Model) root;
		S_Species selected = null;
		// Keeps the shortest node whose range holds the offset, so the innermost declaration wins.
		// With a species spanning 0..100 and a nested one spanning 40..60, offset 50 selects the
		// nested one. The end offset is exclusive.
		for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
			final EObject object = it.next();
			if (object instanceof S_Species s) {
				final INode node = NodeModelUtils.findActualNodeFor(s);
				if (offset >= node.getOffset() && offset < node.getEndOffset()
					&& (selected == null || node.getLength() < NodeModelUtils.findActualNodeFor(selected).getLength()))
					selected = s;
			}
		}
		// A negative offset can match no node, so species stays null and the source is in create
		// mode. A non-negative offset must land on a species, grid or class keyword declaration.
		if (offset >= 0 && (selected == null || !List.of("species", "grid", "class").contains(selected.getKey())))
			throw new IllegalArgumentException("Select a species, grid or class declaration (not global or world).");
		species = selected;
		// defaultKind only matters in create mode; otherwise the declaration's keyword decides.
		kind = species == null ? defaultKind
			: switch (species.getKey()) {
			case "grid" -> SpeciesWizard.Kind.GRID;
			case "class" -> SpeciesWizard.Kind.CLASS;
			default -> SpeciesWizard.Kind.SPECIES;
			};
		// render inserts added facets at the block's offset and isSpeciesSelection measures the
		// header up to the block, so a block is required.
		if (species != null && species.getBlock() == null) throw new IllegalArgumentException(
			"This species has no editable block. Edit its declaration in the source.");
		original = species == null ? SpeciesDraft.empty() : readHeader(species);
	}

	public SpeciesDraft draft() { return original; }

	public SpeciesWizard.Kind kind() { return kind; }

	/** Whether the current structured selection is itself an existing GAML species declaration. */
	public boolean isSpeciesSelection(final int offset, final int length) {
		// True when the selection lies within the header, from the declaration start up to the
		// block start, or covers the whole declaration. With a declaration at 5..40 whose block
		// starts at 20, offset 10 with length 0 counts. The end is computed as a long so a large
		// length cannot overflow.
		if (species == null || offset < 0 || length < 0) return false;
		final INode node = NodeModelUtils.findActualNodeFor(species);
		final INode block = NodeModelUtils.findActualNodeFor(species.getBlock());
		final long end = (long) offset + length;
		return offset >= node.getOffset() && end <= block.getOffset()
			|| offset <= node.getOffset() && end >= node.getEndOffset();
	}

	public SpeciesWizardContext context() {
		// Classes start from their own built-ins, everything else from the species built-ins, and
		// the composed part adds attributes inherited along the parent chain.
		final SpeciesWizardContext base = kind == SpeciesWizard.Kind.CLASS ? SpeciesWizardContext.classBuiltIns()
			: SpeciesWizardContext.builtIns();
		final SpeciesWizardContext composed = base.and(draft -> {
			final List<SpeciesWizardContext.InheritedAttribute> result = new ArrayList<>();
			collectParentAttributes(draft.parent(defaultParent()), result, new HashSet<>());
			final String mirror = SpeciesWizardContext.facet(draft, "mirrors", "").trim();
			// A non-blank mirrors facet adds a pseudo-attribute named target whose type is the
			// mirrored species, carrying the same false flag that a const parent attribute gets.
			if (!mirror.isEmpty()) result.add(new SpeciesWizardContext.InheritedAttribute(
				new SpeciesDraft.Variable("target", mirror, "", "", "", "", ""), "mirror: " + mirror, false));
			return List.copyOf(result);
		});
		// parentNames filters the list it is given, while mirrorNames ignores its argument and
		// offers the declarations visible from this selection.
		return new SpeciesWizardContext() {

			@Override
			public List<SpeciesWizardContext.InheritedAttribute> attributes(final SpeciesDraft draft) {
				return composed.attributes(draft);
			}

			@Override
			public List<String> parentNames(final List<String> globalSpecies) {
				return filterParentNames(globalSpecies);
			}

			@Override
			public List<String> mirrorNames(final List<String> globalSpecies) {
				return List.copyOf(visibleSpecies().keySet());
			}
		};
	}

	/**
	 * Depth-first: ancestors are collected before a parent's own attributes, so the result runs
	 * from the root toward the nearest parent. The recursion stops at a name that is not a visible
	 * declaration, such as a built-in parent. Meeting a name twice throws: A with parent B, and B
	 * with parent A, visits B, A, then B again.
	 */
	private void collectParentAttributes(final String parentName,
		final List<SpeciesWizardContext.InheritedAttribute> result, final Set<String> visiting) {
		if (!visiting.add(parentName)) throw new IllegalArgumentException("Cyclic inheritance at " + parentName);
		final S_Species parent = visibleSpecies().get(parentName);
		if (parent == null) return;
		final SpeciesDraft parentDraft = readHeader(parent);
		collectParentAttributes(parentDraft.parent(defaultParent()), result, visiting);
		if (kind != SpeciesWizard.Kind.CLASS)
			result.addAll(SpeciesWizardContext.builtIns().attributes(parentDraft));
		if (parent.getBlock() == null) return;
		for (final Statement statement : parent.getBlock().getStatements())
			if (statement instanceof S_Definition d && !(d instanceof S_Callable)) {
				// A definition counts as const only when its const facet's expression text is
				// exactly true once trimmed.
				final boolean isConst = d.getFacets().stream()
					.anyMatch(facet -> "const".equals(key(facet)) && facet.getExpr() != null
						&& "true".equals(text(facet.getExpr()).trim()));
				result.add(
					new SpeciesWizardContext.InheritedAttribute(readAttribute(d), "parent: " + parentName, !isConst));
			}
	}

	/**
	 * Only init, update, function, min and max are kept, with <- read as init and -> as function.
	 * A later duplicate overwrites an earlier one, and an absent facet becomes an empty string.
	 * The type is the trimmed text of the type key.
	 */
	static SpeciesDraft.Variable readAttribute(final S_Definition d) {
		final Map<String, String> facets = new LinkedHashMap<>();
		for (final Facet facet : d.getFacets()) {
			final String key = attributeFacetKey(facet);
			if (List.of("init", "update", "function", "min", "max").contains(key) && facet.getExpr() != null)
				facets.put(key, text(facet.getExpr()).trim());
		}
		return new SpeciesDraft.Variable(d.getName(), text(d.getTkey()).trim(), facets.getOrDefault("init", ""),
			facets.getOrDefault("update", ""), facets.getOrDefault("function", ""), facets.getOrDefault("min", ""),
			facets.getOrDefault("max", ""));
	}

	private static String attributeFacetKey(final Facet facet) {
		return switch (key(facet)) {
		case "->" -> "function";
		case "<-" -> "init";
		default -> key(facet);
		};
	}

	public List<String> parentNames() {
		// Order is the default parent, then built-ins except for classes, then visible
		// declarations; the LinkedHashSet drops duplicates and keeps first positions.
		final LinkedHashSet<String> names = new LinkedHashSet<>();
		names.add(defaultParent());
		if (kind != SpeciesWizard.Kind.CLASS) names.addAll(SpeciesWizardContext.builtInParentNames());
		names.addAll(visibleSpecies().keySet());
		return filterParentNames(List.copyOf(names));
	}

	private List<String> filterParentNames(final List<String> globals) {
		// Classes keep only object and visible classes. Species and grids drop names that exist
		// only as local classes. Every kind drops its own name and any visible candidate whose
		// parent chain leads back to this declaration.
		final Map<String, S_Species> visible = visibleSpecies();
		return globals.stream().distinct()
			.filter(name -> kind != SpeciesWizard.Kind.CLASS || "object".equals(name) || visible.containsKey(name))
			.filter(name -> kind == SpeciesWizard.Kind.CLASS || visible.containsKey(name) || !isLocalClass(name))
			.filter(name -> species == null || !species.getName().equals(name))
			.filter(name -> !visible.containsKey(name) || !wouldCreateCycle(visible.get(name)))
			.toList();
	}

	private Map<String, S_Species> visibleSpecies() {
		final Map<String, S_Species> result = new LinkedHashMap<>();
		// A class sees every other class declared at world level anywhere in the model.
		if (kind == SpeciesWizard.Kind.CLASS) {
			for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
				final EObject object = it.next();
				if (object instanceof S_Species s && s != species && "class".equals(s.getKey())
					&& isWorldDeclaration(s))
					result.put(s.getName(), s);
			}
			return result;
		}
		// Species and grids walk outward from the enclosing scope and collect sibling declarations
		// with the species keyword; putIfAbsent lets the nearer scope win when names clash. The
		// selection itself is never included.
		EObject scope = species == null ? model.getBlock() : species.eContainer();
		while (scope != null) {
			for (final EObject object : scope.eContents())
				if (object instanceof S_Species s && s != species && "species".equals(s.getKey()))
					result.putIfAbsent(s.getName(), s);
			scope = scope.eContainer();
		}
		return result;
	}

	private boolean isWorldDeclaration(final S_Species candidate) {
		final EObject container = candidate.eContainer();
		// World level means directly in the model block, or in the block of a global statement
		// that itself sits in the model block.
		return container == model.getBlock() || container != null && container.eContainer() instanceof S_Global global
			&& global.eContainer() == model.getBlock();
	}

	/**
	 * Follows parent facets through the visible map, using the default parent when a facet is
	 * absent. It returns true when a declaration repeats, or when a parent names the declaration
	 * being edited: editing X with candidate Y whose parent is X yields true. The walk ends at the
	 * first unresolved name.
	 */
	private boolean wouldCreateCycle(final S_Species candidate) {
		final Set<S_Species> seen = new HashSet<>();
		final Map<String, S_Species> visible = visibleSpecies();
		S_Species current = candidate;
		while (current != null) {
			if (!seen.add(current)) return true;
			final String parent = current.getFacets().stream().filter(f -> "parent".equals(key(f)))
				.map(f -> text(f.getExpr()).trim()).findFirst().orElse(defaultParent());
			if (species != null && species.getName().equals(parent)) return true;
			current = visible.get(parent);
		}
		return false;
	}

	private String defaultParent() { return kind == SpeciesWizard.Kind.CLASS ? "object" : "agent"; }

	/** Reconstruct an expression from its actual hidden and visible grammar tokens. */
	static String text(final EObject expression) {
		// A facet whose value is missing cannot be rendered back, so the header is refused.
		if (expression == null) throw new IllegalArgumentException("This header contains a facet without an editable value.");
		final INode node = NodeModelUtils.findActualNodeFor(expression);
		final StringBuilder result = new StringBuilder();
		for (final ILeafNode leaf : node.getLeafNodes()) {
			final String value = leaf.getText();
			result.append(leaf.isHidden() && !value.isBlank() ? " " : value);
		}
		return result.toString();
	}

	private SpeciesDraft readHeader(final S_Species species) {
		return readHeader(species, species.getName());
	}

	/**
	 * Skills must be a list literal of plain identifiers, and every other facet is stored as its
	 * key and trimmed expression text in source order. Definitions that are not callables become
	 * variables. Init and reflex order are left empty, which is what validationError compares an
	 * existing declaration's body against.
	 */
	static SpeciesDraft readHeader(final FacetsAndBlock declaration, final String name) {
		final List<String> skills = new ArrayList<>();
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final Facet facet : declaration.getFacets()) {
			final String key = key(facet);
			if ("skills".equals(key)) {
				if (!(facet.getExpr() instanceof Array array)) throw new IllegalArgumentException(
					"Edit this non-list skills expression directly in the source.");
				// An empty list literal has no expression list, so it yields no skills.
				if (array.getExprs() != null) for (final Expression expr : array.getExprs().getExprs()) {
					final String skill = NodeModelUtils.getTokenText(NodeModelUtils.findActualNodeFor(expr));
					if (!SpeciesDraft.isIdentifier(skill)) throw new IllegalArgumentException(
						"Edit this complex skills expression directly in the source.");
					skills.add(skill);
				}
			} else
				facets.add(new SpeciesDraft.Facet(key, text(facet.getExpr()).trim()));
		}
		final List<SpeciesDraft.Variable> variables = new ArrayList<>();
		if (declaration.getBlock() != null) for (final Statement statement : declaration.getBlock().getStatements())
			if (statement instanceof S_Definition d && !(d instanceof S_Callable))
				variables.add(readAttribute(d));
		return new SpeciesDraft(name, skills, facets, variables, "", List.of());
	}

	static String key(final Facet facet) {
		// Strips a trailing colon, so parent: and parent compare equal everywhere keys are
		// matched.
		final String key = facet.getKey();
		return key.endsWith(":") ? key.substring(0, key.length() - 1) : key;
	}

	public String validationError(final SpeciesDraft draft) {
		// Checks run in a fixed order and the first failure is returned; null means the draft can
		// be rendered.
		final String fieldError = draft.validationError();
		if (fieldError != null) return fieldError;
		if (kind == SpeciesWizard.Kind.GRID && !SpeciesWizardContext.facet(draft, "mirrors", "").isBlank())
			return "A grid cannot mirror another species.";
		final String parent = draft.parent(defaultParent());
		if (draft.name().equals(parent)) return "A declaration cannot inherit from itself.";
		if (kind == SpeciesWizard.Kind.CLASS) {
			if (!draft.skills().isEmpty() || draft.facets().stream().anyMatch(facet -> !List.of("parent", "virtual").contains(facet.name())))
				return "Classes support only name, parent and virtual header settings.";
			if (!draft.init().isBlank() || !draft.reflexOrder().isEmpty()) return "Classes do not support init blocks or reflexes.";
			// A class parent must be object or a visible class. An unresolved name is tolerated
			// only when editing an existing class and it equals its original parent; agent,
			// built-ins, local species, create mode or a changed name are refused.
			if (!"object".equals(parent) && !visibleSpecies().containsKey(parent)
				&& ("agent".equals(parent) || SpeciesWizardContext.builtInParent(parent) != null || isLocalSpecies(parent)
					|| this.species == null || !parent.equals(original.parent("object"))))
				return "The parent of a class must be another class.";
			if (this.species != null && !isWorldDeclaration(this.species))
				return "Classes can only belong to the world.";
		} else if ("object".equals(parent) || !visibleSpecies().containsKey(parent) && isLocalClass(parent))
			return "A species or grid cannot inherit from a class.";
		final S_Species parentSpecies = visibleSpecies().get(parent);
		if (parentSpecies != null && wouldCreateCycle(parentSpecies))
			return "This parent would introduce an inheritance cycle.";
		// Each facet value is checked on its own with isExpression.
		for (final SpeciesDraft.Facet facet : draft.facets())
			if (!isExpression(facet.value()))
				return "Enter a single valid GAML expression for facet " + facet.name() + ".";
		for (final SpeciesDraft.Variable variable : draft.variables()) {
			final String[] expressions = { variable.init(), variable.update(), variable.function(), variable.min(),
				variable.max() };
			final String[] names = { "init", "update", "function", "min", "max" };
			for (int index = 0; index < expressions.length; index++)
				if (!expressions[index].isBlank() && !isExpression(expressions[index]))
					return "Enter a single valid GAML expression for " + variable.name() + " " + names[index] + ".";
		}
		// Only the header is editable on an existing declaration; body changes would never reach
		// render's patches.
		if (species != null && (!draft.variables().equals(original.variables()) || !draft.init().equals(original.init())
			|| !draft.reflexOrder().equals(original.reflexOrder())))
			return "Edit existing body declarations in the source editor.";
		if (species == null && !draft.reflexOrder().isEmpty())
			return "New text species have no existing reflexes to reorder. Add reflex bodies in the source editor.";
		// Names must be unique among siblings in the target scope; classes must also be unique
		// among all world-level declarations.
		final EObject scope = species == null ? model.getBlock() : species.eContainer();
		if (scope != null) {
			for (final EObject object : scope.eContents())
				if (object != species && object instanceof S_Species s && draft.name().equals(s.getName()))
					return "A species, grid or class named '" + draft.name() + "' already exists in this scope.";
			if (kind == SpeciesWizard.Kind.CLASS)
				for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
					final EObject object = it.next();
					if (object instanceof S_Species s && s != species && isWorldDeclaration(s)
						&& draft.name().equals(s.getName()))
						return "A species, grid or class named '" + draft.name() + "' already exists in the world.";
				}
		}
		// The full rendered source is reparsed and the first syntax error is reported; its line
		// number refers to the rendered text.
		final String candidateSource = render(draft);
		for (final INode node : parser.parse(new StringReader(candidateSource)).getSyntaxErrors())
			return "GAML syntax error at line " + node.getStartLine() + ": "
				+ node.getSyntaxErrorMessage().getMessage();
		return null;
	}

	private boolean isLocalClass(final String name) {
		return isLocalDeclaration(name, true);
	}

	private boolean isLocalSpecies(final String name) {
		return isLocalDeclaration(name, false);
	}

	private boolean isLocalDeclaration(final String name, final boolean isClass) {
		// Searches the whole model. With isClass false, any non-class keyword matches, grids
		// included.
		for (final TreeIterator<EObject> it = model.eAllContents(); it.hasNext();) {
			final EObject object = it.next();
			if (object instanceof S_Species s && isClass == "class".equals(s.getKey()) && name.equals(s.getName()))
				return true;
		}
		return false;
	}

	private boolean isExpression(final String expression) {
		// Embeds the text as the frequency facet of a throwaway species. It passes only if that
		// parses to exactly one statement with one facet and an empty block, so 10 passes while 10
		// {} species z {} yields two statements and fails.
		final IParseResult result = parser.parse(new StringReader(
			"model __species_wizard\nspecies __species_wizard frequency: " + expression + " {}"));
		if (result.hasSyntaxErrors() || !(result.getRootASTElement() instanceof Model m)
			|| m.getBlock().getStatements().size() != 1)
			return false;
		return m.getBlock().getStatements().getFirst() instanceof S_Species s && s.getFacets().size() == 1
			&& s.getBlock() != null && s.getBlock().getStatements().isEmpty();
	}

	public String render(final SpeciesDraft draft) {
		// Create mode appends a new declaration at the end of the source, using the source's own
		// line ending.
		if (species == null) return source + newline() + declaration(draft, newline(), kind) + newline();
		if (draft.equals(original)) return source;
		// Patches cover the name, changed or removed facets and added facets; body text is never
		// touched.
		final List<Patch> patches = new ArrayList<>();
		if (!draft.name().equals(original.name())) {
			final INode node = NodeModelUtils
				.findNodesForFeature(species, species.eClass().getEStructuralFeature("name")).getFirst();
			patches.add(new Patch(node.getOffset(), node.getLength(), draft.name()));
		}
		final Map<String, String> originalFacets = header(original);
		final Map<String, String> updatedFacets = header(draft);
		final Set<String> preexisting = new HashSet<>();
		for (final Facet facet : species.getFacets()) {
			final String key = key(facet);
			preexisting.add(key);
			// Skills are skipped when the lists match even if their spelling differs. Other facets
			// are compared by trimmed text, so formatting alone leaves the original tokens in
			// place.
			if ("skills".equals(key) && original.skills().equals(draft.skills())
				|| Objects.equals(originalFacets.get(key), updatedFacets.get(key)))
				continue;
			// A changed facet keeps its key and hidden tokens and replaces only its value; a
			// removed facet blanks every visible token, key included.
			if (updatedFacets.containsKey(key))
				replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet.getExpr()), updatedFacets.get(key));
			else
				replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet), "");
		}
		final StringBuilder additions = new StringBuilder();
		// New facets follow header order and are inserted just before the block's brace, each with
		// a trailing space: adding parent b to species a { gives species a parent: b {.
		updatedFacets.forEach((key, value) -> {
			if (!preexisting.contains(key))
				additions.append(key).append(": ").append(value).append(' ');
		});
		if (!additions.isEmpty()) {
			final INode block = NodeModelUtils.findActualNodeFor(species.getBlock());
			patches.add(new Patch(block.getOffset(), 0, additions.toString()));
		}
		// Applying patches from the highest offset down keeps earlier offsets valid after each
		// replacement.
		patches.sort(Comparator.comparingInt(Patch::offset).reversed());
		final StringBuilder result = new StringBuilder(source);
		for (final Patch patch : patches)
			result.replace(patch.offset(), patch.offset() + patch.length(), patch.text());
		return result.toString();
	}

	static void replaceTokens(final List<Patch> patches, final INode node, final String replacement) {
		// The first visible token receives the replacement and the rest are emptied while hidden
		// tokens stay, so a + b replaced by c becomes c followed by the two original spaces.
		boolean first = true;
		for (final ILeafNode leaf : node.getLeafNodes())
			if (!leaf.isHidden()) {
				patches.add(new Patch(leaf.getOffset(), leaf.getLength(), first ? replacement : ""));
				first = false;
			}
	}

	static Map<String, String> header(final SpeciesDraft draft) {
		// Skills come first as a bracketed comma list, then facets; a repeated facet name keeps
		// its first position with the last value.
		final Map<String, String> result = new LinkedHashMap<>();
		if (!draft.skills().isEmpty()) result.put("skills", "[" + String.join(", ", draft.skills()) + "]");
		for (final SpeciesDraft.Facet facet : draft.facets()) result.put(facet.name(), facet.value());
		return result;
	}

	/**
	 * A single CRLF anywhere selects CRLF for all generated lines.
	 */
	private String newline() { return source.contains("\r\n") ? "\r\n" : "\n"; }

	public static String declaration(final SpeciesDraft draft, final String newline) {
		return declaration(draft, newline, SpeciesWizard.Kind.SPECIES);
	}

	public static String declaration(final SpeciesDraft draft, final String newline, final SpeciesWizard.Kind kind) {
		// The model kind renders a global header without a name; species and any other kind
		// without its own case render with the species keyword.
		final String prefix = switch (kind) {
		case MODEL -> "global ";
		case CLASS -> "class " + draft.name() + " ";
		case GRID -> "grid " + draft.name() + " ";
		default -> "species " + draft.name() + " ";
		};
		final StringBuilder content = new StringBuilder(prefix);
		header(draft).forEach((key, value) -> content.append(key).append(": ").append(value).append(' '));
		content.append('{').append(newline);
		// Each variable becomes one tab-indented line with only its non-blank facets, ended by a
		// semicolon.
		for (final SpeciesDraft.Variable variable : draft.variables()) {
			content.append('\t').append(variable.type()).append(' ').append(variable.name());
			final String[] names = { "init", "update", "function", "min", "max" };
			final String[] values = { variable.init(), variable.update(), variable.function(), variable.min(),
				variable.max() };
			for (int index = 0; index < names.length; index++)
				if (!values[index].isBlank()) content.append(' ').append(names[index]).append(": ").append(values[index]);
			content.append(';').append(newline);
		}
		if (!draft.init().isBlank()) content.append("\tinit {").append(newline).append(draft.init()).append(newline)
			.append("\t}").append(newline);
		return content.append('}').toString();
	}

	/**
	 * Replaces length characters at offset in the original source with text; render assumes
	 * patches do not overlap.
	 */
	record Patch(int offset, int length, String text) {}
}
