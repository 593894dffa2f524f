package gaml.compiler.ui.wizards.action;

import gaml.compiler.gaml.ArgumentDefinition;
import gaml.compiler.gaml.Block;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.FacetsAndBlock;
import gaml.compiler.gaml.Model;
import gaml.compiler.gaml.S_Action;
import gaml.compiler.gaml.S_Callable;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.S_Global;
import gaml.compiler.gaml.S_Species;
import gaml.compiler.gaml.Statement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;

/**
 * Reads, validates and patches the source of an action for the action wizard, either creating a new action or
 * editing the one selected in the document.
 */
public final class ActionSource {

	/**
	 * Placeholder body rendered in place of the real one so the candidate source can be split
	 * around the body; it must occur exactly once in the rendered text.
	 */
	private static final String MARKER = "/*__action_wizard_body__*/";

	private final String source;
	private final S_Callable action;
	private final FacetsAndBlock owner;
	/**
	 * Draft read from the selected action, or an empty draft when creating; render returns the
	 * source untouched when the draft still equals it.
	 */
	private final ActionDraft original;

	/**
	 * Parses the complete module and refuses to operate on a syntactically broken model.
	 */
	public ActionSource(final String source, final int caret, final IParser parser, final boolean isCreation) {
		this.source = source;
		final IParseResult parse = parser.parse(new StringReader(source));
		if (parse.hasSyntaxErrors())
			throw new IllegalArgumentException("Fix the document's syntax errors first.");
		final EObject root = parse.getRootASTElement();
		if (isCreation) {
			action = null;
			// The innermost species, global or experiment around the caret wins, so a caret in a
			// nested species targets that species.
			FacetsAndBlock selected = smallest(root, caret, FacetsAndBlock.class, ActionSource::isOwner);
			if (selected == null && root instanceof Model) {
				// Outside any species, global or experiment, fall back to the model's global block.
				final Iterator<EObject> iterator = root.eAllContents();
				// Only the first global block in content order is taken.
				while (iterator.hasNext() && selected == null) {
					final EObject value = iterator.next();
					if (value instanceof S_Global global) {
						selected = global;
					}
				}
			}
			if (selected == null)
				throw new IllegalArgumentException("Place the cursor in a species, class, grid, global or experiment.");
			// A new action is inserted before the owner block's closing brace, so a declaration
			// without a block cannot receive one.
			if (selected.getBlock() == null)
				throw new IllegalArgumentException("This declaration has no block.");
			owner = selected;
			original = ActionDraft.empty();
		} else {
			action = smallest(root, caret, S_Callable.class, each -> true);
			if (action == null)
				throw new IllegalArgumentException("Place the cursor in an action declaration.");
			final EObject parent = action.eContainer();
			// Owner stays null unless the action sits directly in the block of a declaration;
			// siblingActions is then empty.
			owner = parent instanceof Block block && block.eContainer() instanceof final FacetsAndBlock facetsAndBlock
					? facetsAndBlock
					: null;
			original = read(action);
		}
	}

	/** Declarations that can receive a new action. */
	private static boolean isOwner(final FacetsAndBlock owner) {
		return owner instanceof S_Species || owner instanceof S_Global || owner instanceof S_Experiment;
	}

	private static List<Statement> statements(final Block block) { return block == null ? List.of() : block.getStatements(); }

	/** Returns the narrowest model element of the requested type containing the caret. */
	private static <T extends EObject> T smallest(final EObject root, final int caret, final Class<T> type,
			final Predicate<T> filter) {
		if (root == null || caret < 0)
			return null;
		T best = null;
		int bestLength = Integer.MAX_VALUE;
		final Iterator<EObject> iterator = root.eAllContents();
		while (iterator.hasNext()) {
			final EObject value = iterator.next();
			// Filtering happens before node lookup, so rejected candidates never affect the best
			// length.
			if (!type.isInstance(value) || !filter.test(type.cast(value)))
				continue;
			final INode node = NodeModelUtils.findActualNodeFor(value);
			// The end offset is exclusive, so a caret just past the last character is outside. The
			// strict comparison keeps the first element found when lengths tie, which is the
			// container because traversal is pre-order.
			if (node != null && caret >= node.getOffset() && caret < node.getEndOffset()
					&& node.getLength() < bestLength) {
				best = type.cast(value);
				bestLength = node.getLength();
			}
		}
		return best;
	}

	public ActionDraft draft() { return original; }

	public boolean isCreation() { return action == null; }

	/** True when the selection lies within the action's header or covers the whole action. */
	public boolean isActionSelection(final int offset, final int length) {
		if (action == null || offset < 0 || length < 0)
			return false;
		final INode node = NodeModelUtils.findActualNodeFor(action);
		final int bodyStart = action.getBlock() == null ? node.getEndOffset()
				: NodeModelUtils.findActualNodeFor(action.getBlock()).getOffset();
		// A long sum, so a huge length cannot overflow into a negative end.
		final long end = (long) offset + length;
		// True either when the selection stays between the declaration start and the block (the
		// header), or when it covers the whole declaration.
		return offset >= node.getOffset() && end <= bodyStart || offset <= node.getOffset() && end >= node.getEndOffset();
	}

	private static ActionDraft read(final S_Callable action) {
		final Facet type = typeFacet(action);
		final String returnType;
		if (action instanceof S_Action) {
			// An S_Action without a type facet is read with the return type "action".
			returnType = type == null ? "action" : text(type.getExpr()).trim();
		} else if (type == null) {
			returnType = text(action.getTkey()).trim();
		} else {
			// Other callables take their type from the keyword, so an extra type facet is refused
			// rather than read.
			throw new IllegalArgumentException("Edit this action's type facet directly in the source.");
		}

		final Facet virtual = facet(action, "virtual");
		// An action without a block is always virtual; a literal "false" facet cannot clear that.
		boolean isVirtual = action.getBlock() == null;
		if (virtual != null) {
			final String text = text(virtual.getExpr()).trim();
			if (("true".equals(text) || "false".equals(text))) {
				isVirtual |= "true".equals(text);
			} else {
				throw new IllegalArgumentException("Edit this non-literal virtual facet directly in the source.");
			}
		}

		final List<ActionDraft.Argument> arguments = new ArrayList<>();
		for (final ArgumentDefinition definition : action.getArgs()) {
			arguments.add(new ActionDraft.Argument(definition.getName(), text(definition.getType()).trim(),
					definition.getDefault() == null ? "" : text(definition.getDefault()).trim()));
		}
		return new ActionDraft(action.getName(), returnType, isVirtual, arguments, body(action));
	}

	/** Extracts the original source between the block braces. */
	private static String body(final S_Callable action) {
		if (action.getBlock() == null)
			return "";
		final String text = NodeModelUtils.findActualNodeFor(action.getBlock()).getText();
		// Keeps everything strictly between the outer braces, including surrounding whitespace: "{
		// do x; }" gives " do x; ".
		return text.substring(text.indexOf('{') + 1, text.lastIndexOf('}'));
	}

	/** Absolute offset just after the opening brace of the action's block. */
	private int bodyStart() {
		final INode node = NodeModelUtils.findActualNodeFor(action.getBlock());
		// getText starts at the total offset, leading hidden text included, so it is paired with
		// getTotalOffset to keep indices aligned.
		return node.getTotalOffset() + node.getText().indexOf('{') + 1;
	}

	private int bodyEnd() {
		final INode node = NodeModelUtils.findActualNodeFor(action.getBlock());
		// Offset of the closing brace itself, so the body range excludes both braces.
		return node.getTotalOffset() + node.getText().lastIndexOf('}');
	}

	private static Facet typeFacet(final S_Callable action) {
		final Facet type = facet(action, "type");
		// A "type" facet takes precedence over "returns".
		return type == null ? facet(action, "returns") : type;
	}

	private static Facet facet(final FacetsAndBlock owner, final String name) {
		for (final Facet facet : owner.getFacets()) {
			final String key = facet.getKey();
			// Keys may carry a trailing colon: "type:" and "type" both match "type".
			if (key != null && (key.endsWith(":") ? key.substring(0, key.length() - 1) : key).equals(name))
				return facet;
		}
		return null;
	}

	/** Reassembles an expression from its leaf nodes, replacing each non-blank hidden node with a single space. */
	private static String text(final EObject expression) {
		if (expression == null)
			throw new IllegalArgumentException("This declaration contains an incomplete element.");
		final INode node = NodeModelUtils.findActualNodeFor(expression);
		final StringBuilder text = new StringBuilder();
		for (final ILeafNode leaf : node.getLeafNodes()) {
			// Whitespace is kept as is, while each comment becomes one space.
			text.append(leaf.isHidden() && !leaf.getText().isBlank() ? " " : leaf.getText());
		}
		return text.toString();
	}

	public Set<String> siblingActions() {
		final Set<String> names = new TreeSet<>();
		if (owner != null) {
			for (final Statement statement : statements(owner.getBlock())) {
				// The edited action is excluded, so keeping its own name is not reported as a
				// duplicate.
				if (statement instanceof S_Callable callable && callable != action)
					names.add(callable.getName());
			}
		}
		return names;
	}

	public List<String> localTypeNames() {
		final Set<String> names = new TreeSet<>();
		// When creating there is no action, so the root is reached through the owner.
		final EObject resourceRoot = action != null ? EcoreUtil.getRootContainer(action)
				: EcoreUtil.getRootContainer(owner);
		final Iterator<EObject> iterator = resourceRoot.eAllContents();
		while (iterator.hasNext()) {
			final EObject value = iterator.next();
			if (value instanceof S_Species species && species.getName() != null)
				names.add(species.getName());
		}
		return List.copyOf(names);
	}

	public String validationError(final ActionDraft draft) {
		final String error = draft.validationError();
		if (error != null)
			return error;
		if (siblingActions().contains(draft.name()))
			return "An action named " + draft.name() + " already exists here.";
		return null;
	}

	/**
	 * Renders the draft into the complete source and splits it around the action body.
	 */
	public ActionBodyContext bodyContext(final ActionDraft draft, final URI uri) {
		// Rendered as non-virtual so a block holding the marker is always produced.
		final String candidate = render(
				new ActionDraft(draft.name(), draft.returnType(), false, draft.arguments(), MARKER));
		final int markerStart = candidate.indexOf(MARKER);
		// A second occurrence would make the split ambiguous.
		if (markerStart < 0 || candidate.indexOf(MARKER, markerStart + 1) >= 0)
			throw new IllegalStateException("The document already contains the action wizard marker.");
		return new ActionBodyContext(uri, candidate.substring(0, markerStart),
				candidate.substring(markerStart + MARKER.length()));
	}

	/** Renders the draft into module source, either by creating an action or patching the originally selected one. */
	public String render(final ActionDraft draft) {
		if (action == null)
			return create(draft);
		// An unchanged draft returns the exact source, preserving its formatting.
		if (draft.equals(original))
			return source;

		final List<Patch> patches = new ArrayList<>();
		if (!draft.name().equals(original.name())) {
			final INode name = NodeModelUtils
					.findNodesForFeature(action, action.eClass().getEStructuralFeature("name")).getFirst();
			patches.add(new Patch(name.getOffset(), name.getLength(), draft.name()));
		}
		patchReturnType(draft, patches);
		patchArguments(draft, patches);
		patchVirtualAndBody(draft, patches);
		// All patches hold offsets into the original source and must not overlap. Applying them
		// from the highest offset down keeps the lower offsets valid; the stable sort keeps
		// insertion order for equal offsets.
		patches.sort(Comparator.comparingInt(Patch::offset).reversed());
		final StringBuilder result = new StringBuilder(source);
		for (final Patch patch : patches) {
			result.replace(patch.offset(), patch.offset() + patch.length(), patch.text());
		}
		return result.toString();
	}

	private void patchReturnType(final ActionDraft draft, final List<Patch> patches) {
		final String previous = original.returnType().trim();
		final String next = draft.returnType().trim();
		// Both sides are compared trimmed, so whitespace-only edits change nothing.
		if (previous.equals(next))
			return;
		if (action instanceof S_Action) {
			final Facet type = typeFacet(action);
			if (type != null) {
				if (draft.returnsValue())
					replaceTokens(patches, NodeModelUtils.findActualNodeFor(type.getExpr()), next);
				else
					removeFacet(patches, type);
			} else {
				// Without a type facet the declaration keyword itself is replaced by the new type.
				final INode key = NodeModelUtils.findNodesForFeature(action, action.eClass().getEStructuralFeature("key"))
						.getFirst();
				patches.add(new Patch(key.getOffset(), key.getLength(), next));
			}
		} else {
			// For other callables the type is the keyword node.
			replaceTokens(patches, NodeModelUtils.findActualNodeFor(action.getTkey()), next);
		}
	}

	private void patchArguments(final ActionDraft draft, final List<Patch> patches) {
		final List<ActionDraft.Argument> before = original.arguments();
		final List<ActionDraft.Argument> after = draft.arguments();
		if (before.equals(after))
			return;

		// Order counts as changed when sizes differ or a position now holds a name that existed at
		// another position. (a, b) to (b, a) rewrites the list, while (a, b) to (a, c) renames b
		// in place.
		boolean sameOrder = before.size() == after.size();
		for (int index = 0; sameOrder && index < after.size(); index++) {
			final String name = after.get(index).name();
			if (!name.equals(before.get(index).name()) && before.stream().anyMatch(argument -> argument.name().equals(name)))
				sameOrder = false;
		}
		if (!sameOrder) {
			// When arguments are added, removed or reordered, the whole argument list is rewritten; otherwise the
			// type, name and default of each argument are edited in place below.
			final int[] offsets = parentheses();
			if (offsets == null) {
				// An action written without an argument list gets one right after its name.
				patches.add(new Patch(nameEnd(), 0, "(" + draft.argumentsText() + ")"));
				return;
			}
			// Replaces everything between the parentheses, keeping both of them.
			patches.add(new Patch(offsets[0], offsets[1] - offsets[0], draft.argumentsText()));
			return;
		}

		for (int index = 0; index < after.size(); index++) {
			// Valid only because the in-place path guarantees the same argument count as the
			// parsed definitions.
			final ArgumentDefinition definition = action.getArgs().get(index);
			final ActionDraft.Argument previous = before.get(index);
			final ActionDraft.Argument next = after.get(index);
			if (!previous.type().equals(next.type().trim()))
				replaceTokens(patches, NodeModelUtils.findActualNodeFor(definition.getType()), next.type().trim());
			if (!previous.name().equals(next.name())) {
				final INode name = NodeModelUtils
						.findNodesForFeature(definition, definition.eClass().getEStructuralFeature("name")).getFirst();
				patches.add(new Patch(name.getOffset(), name.getLength(), next.name()));
			}
			final String nextDefault = next.defaultValue().trim();
			if (!previous.defaultValue().equals(nextDefault)) {
				if (definition.getDefault() == null) {
					// Append the new default right after the argument definition.
					final INode node = NodeModelUtils.findActualNodeFor(definition);
					// Inserted at the definition's end offset, just after its last visible token.
					patches.add(new Patch(node.getEndOffset(), 0, " <- " + nextDefault));
				} else if (nextDefault.isEmpty()) {
					// Remove the visible tokens that follow the argument name (`<-` and the default), never the name.
					final INode name = NodeModelUtils
							.findNodesForFeature(definition, definition.eClass().getEStructuralFeature("name")).getFirst();
					for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(definition).getLeafNodes()) {
						// Leaves hidden text in place, so comments and whitespace after the name
						// survive.
						if (leaf.getOffset() >= name.getEndOffset() && !leaf.isHidden()) {
							patches.add(new Patch(leaf.getOffset(), leaf.getLength(), ""));
						}
					}
				} else {
					replaceTokens(patches, NodeModelUtils.findActualNodeFor(definition.getDefault()), nextDefault);
				}
			}
		}
	}

	/** Offset just after the action's name. */
	private int nameEnd() {
		return NodeModelUtils.findNodesForFeature(action, action.eClass().getEStructuralFeature("name")).getFirst()
				.getEndOffset();
	}

	/**
	 * Offsets just after the opening parenthesis of the argument list and at its matching closing parenthesis, or
	 * null when the action is written without an argument list.
	 */
	private int[] parentheses() {
		final int nameEnd = nameEnd();
		int start = -1;
		int level = 0;
		for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(action).getLeafNodes()) {
			// Only parentheses after the name count; the level counter skips nested ones, as in a
			// default f(1).
			if (leaf.isHidden() || leaf.getOffset() < nameEnd)
				continue;
			final String text = leaf.getText();
			// A list follows the name at once; later parentheses belong to facets or to the block.
			if (start < 0 && !"(".equals(text))
				return null;
			if ("(".equals(text)) {
				if (start < 0)
					start = leaf.getEndOffset();
				level++;
			} else if (")".equals(text) && --level == 0) {
				return new int[] { start, leaf.getOffset() };
			}
		}
		throw new IllegalStateException("Cannot locate the argument list of " + action.getName() + ".");
	}

	/** True when the edited action already has a block, which is kept if the action is made virtual. */
	public boolean keepsBlockWhenVirtual() { return action != null && action.getBlock() != null; }

	private void patchVirtualAndBody(final ActionDraft draft, final List<Patch> patches) {
		final Facet virtual = facet(action, "virtual");
		final boolean hasBlock = action.getBlock() != null;
		if (draft.virtual() != original.virtual()) {
			if (draft.virtual()) {
				if (virtual != null) {
					replaceTokens(patches, NodeModelUtils.findActualNodeFor(virtual.getExpr()), "true");
				} else {
					// Inserted just after the closing parenthesis of the argument list, or after the name
					// when there is none. Added first, so that a list inserted after the name by the same
					// edit lands before it.
					final int[] offsets = parentheses();
					patches.add(0, new Patch(offsets == null ? nameEnd() : offsets[1] + 1, 0, " virtual: true"));
				}
			} else {
				if (virtual != null)
					removeFacet(patches, virtual);
				if (!hasBlock) {
					// Without a block, the last visible token of the declaration is replaced by a new block.
					ILeafNode last = null;
					for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(action).getLeafNodes())
						if (!leaf.isHidden())
							last = leaf;
					// Replaces the declaration's last visible token with a block. The method
					// returns at once, since there is no old body to patch.
					patches.add(new Patch(last.getOffset(), last.getLength(), " " + block(draft.body(), indent())));
					return;
				}
			}
		}
		// A block that is kept when the action becomes virtual still receives body edits.
		if (hasBlock && !draft.body().equals(original.body()))
			patches.add(new Patch(bodyStart(), bodyEnd() - bodyStart(), draft.body()));
	}

	/** Inserts a new declaration before the owner's closing brace without reformatting unrelated declarations. */
	private String create(final ActionDraft draft) {
		final INode node = NodeModelUtils.findActualNodeFor(owner.getBlock());
		// Offset of the owner's closing brace; the body indent is one tab deeper than the line
		// holding the opening brace.
		final int close = node.getTotalOffset() + node.getText().lastIndexOf('}');
		final String bodyIndent = lineIndent(node.getTotalOffset() + node.getText().indexOf('{')) + "\t";
		final String declaration = draft.header()
				+ (draft.virtual() ? " virtual: true;" : " " + block(draft.body(), bodyIndent));
		final int lineStart = source.lastIndexOf('\n', close - 1) + 1;
		// When only whitespace precedes the brace on its line, the declaration goes on a new line
		// above it. Otherwise the line is broken before the brace, and the brace keeps its line's
		// indent.
		final boolean emptyOwnerLine = source.substring(lineStart, close).isBlank();
		final String newline = newline();
		if (emptyOwnerLine)
			return source.substring(0, lineStart) + bodyIndent + declaration + newline + source.substring(lineStart);
		return source.substring(0, close) + newline + bodyIndent + declaration + newline
				+ lineIndent(close) + source.substring(close);
	}

	private String block(final String body, final String indent) {
		final String newline = newline();
		// An empty body still yields a two-line block closed at the given indent.
		if (body.isBlank())
			return "{" + newline + indent + "}";
		// A body whose last line is blank already places the closing brace on its own line.
		final int lastLineStart = body.lastIndexOf('\n');
		final boolean closeOnOwnLine = lastLineStart >= 0 && body.substring(lastLineStart + 1).isBlank();
		return "{"
				+ (body.startsWith("\n") || body.startsWith("\r") ? "" : newline)
				+ body + (closeOnOwnLine ? "" : newline + indent) + "}";
	}

	private String indent() {
		return lineIndent(NodeModelUtils.findActualNodeFor(action).getOffset());
	}

	private String lineIndent(final int offset) {
		// With no earlier newline, lastIndexOf returns -1 and the line starts at 0.
		final int start = source.lastIndexOf('\n', offset - 1) + 1;
		int end = start;
		while (end < source.length() && (source.charAt(end) == ' ' || source.charAt(end) == '\t'))
			end++;
		return source.substring(start, end);
	}

	/**
	 * Any CRLF in the document makes CRLF the newline for inserted text.
	 */
	private String newline() { return source.contains("\r\n") ? "\r\n" : "\n"; }

	/** Removes a facet together with the blank whitespace immediately preceding it. */
	private void removeFacet(final List<Patch> patches, final Facet facet) {
		final INode facetNode = NodeModelUtils.findActualNodeFor(facet);
		ILeafNode previous = null;
		for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(action).getLeafNodes()) {
			if (leaf.getOffset() >= facetNode.getOffset())
				break;
			previous = leaf;
		}
		// Only a whitespace leaf directly adjacent to the facet is removed; a comment before it
		// stays.
		if (previous != null && previous.isHidden() && previous.getText().isBlank()
				&& previous.getEndOffset() == facetNode.getOffset()) {
			patches.add(new Patch(previous.getOffset(), previous.getLength(), ""));
		}
		for (final ILeafNode leaf : facetNode.getLeafNodes()) {
			// Leading hidden leaves that getLeafNodes reports before the facet's offset are
			// skipped, and comments inside the facet are kept.
			if (leaf.getOffset() >= facetNode.getOffset() && (!leaf.isHidden() || leaf.getText().isBlank())) {
				patches.add(new Patch(leaf.getOffset(), leaf.getLength(), ""));
			}
		}
	}

	/** Replaces the first visible token of the node with the text and removes its other visible tokens. */
	private static void replaceTokens(final List<Patch> patches, final INode node, final String text) {
		boolean first = true;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			if (leaf.isHidden())
				continue;
			// Hidden text between the removed tokens is left in place.
			patches.add(new Patch(leaf.getOffset(), leaf.getLength(), first ? text : ""));
			first = false;
		}
	}

	/** One independent replacement against the original document. */
	private record Patch(int offset, int length, String text) {}
}
