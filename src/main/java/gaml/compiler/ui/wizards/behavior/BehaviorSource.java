package gaml.compiler.ui.wizards.behavior;

import gaml.compiler.gaml.Block;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.FacetsAndBlock;
import gaml.compiler.gaml.GamlDefinition;
import gaml.compiler.gaml.GamlPackage;
import gaml.compiler.gaml.Model;
import gaml.compiler.gaml.S_Definition;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.S_Global;
import gaml.compiler.gaml.S_Reflex;
import gaml.compiler.gaml.S_Species;
import gaml.compiler.gaml.Statement;
import gaml.compiler.gaml.TypeRef;
import gaml.compiler.gaml.VariableRef;
import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;

/**
 * Builds and edits one GAML behavior declaration in a parsed source snapshot.
 *
 * <p>Creation generates a complete declaration and inserts it before the target
 * block's closing brace. Editing patches only the changed tokens of the
 * declaration, preserving comments and unrelated text.</p>
 */
public final class BehaviorSource {

	/** Placeholder body used to split a rendered declaration around its body. */
	private static final String MARKER = "/*__behavior_wizard_body__*/";

	/**
	 * One half-open text replacement against the parsed snapshot.
	 *
	 * @param offset inclusive start of the replaced range
	 * @param length length of the replaced range
	 * @param text   replacement text
	 */
	private record Patch(int offset, int length, String text) {}

	/** The snapshot this object parsed. */
	private final String source;
	/** Existing behavior, or {@code null} while composing a creation. */
	private final Statement behavior;
	/** Block owning the behavior, or receiving a new one. */
	private final FacetsAndBlock owner;
	/** Initial draft; edits are compared against it. */
	private final BehaviorDraft original;

	/**
	 * Parses a snapshot, choosing the smallest supported owner or behavior
	 * containing {@code offset}.
	 *
	 * @param source document text
	 * @param offset cursor offset
	 * @param parser workspace-specific GAML parser
	 * @param creating whether a behavior is being inserted rather than edited
	 */
	public BehaviorSource(final String source, final int offset, final IParser parser, final boolean creating) {
		this.source = source;
		final IParseResult result = parser.parse(new StringReader(source));
		if (result.hasSyntaxErrors())
			throw new IllegalArgumentException("Fix the document's syntax errors first.");
		final EObject root = result.getRootASTElement();
		if (creating) {
			behavior = null;
			FacetsAndBlock owner = smallest(root, offset, FacetsAndBlock.class, BehaviorSource::isOwner);
			if (owner == null && root instanceof Model) {
				// Fall back to the model's global block.
				for (final TreeIterator<EObject> it = root.eAllContents(); it.hasNext() && owner == null;) {
					final EObject object = it.next();
					if (object instanceof S_Global global) {
						owner = global;
					}
				}
			}
			if (owner == null)
				throw new IllegalArgumentException(
						"Place the cursor in a species, class, grid, global or experiment.");
			if (owner.getBlock() == null)
				throw new IllegalArgumentException("This declaration has no block.");
			this.owner = owner;
			// During creation this draft only seeds the composer; render always takes the create
			// path.
			original = BehaviorDraft.empty(BehaviorKind.REFLEX);
		} else {
			behavior = smallest(root, offset, Statement.class, BehaviorSource::isBehavior);
			if (behavior == null)
				throw new IllegalArgumentException(
						"Place the cursor in a reflex, init, abort, state, task, plan, perceive or rule declaration.");
			// The owner is null unless the behavior sits directly in a Block of a FacetsAndBlock.
			// Sibling lookups then return an empty set.
			this.owner = behavior.eContainer() instanceof Block block
					&& block.eContainer() instanceof FacetsAndBlock owner ? owner : null;
			original = read(behavior);
		}
	}

	/** Tests whether a syntax node is a behavior declaration. */
	public static boolean isBehavior(final Statement statement) {
		if (statement instanceof S_Reflex)
			return BehaviorKind.of(statement.getKey()) != null;
		if (statement instanceof S_Definition)
			return BehaviorKind.of(keyword(statement)) != null;
		// A plain statement counts only if its key is a behavior keyword.
		return statement.eClass() == GamlPackage.Literals.STATEMENT
				&& BehaviorKind.of(statement.getKey()) != null;
	}

	/** Returns the source keyword of a definition or positional statement. */
	private static String keyword(final Statement statement) {
		// A definition's keyword is the text of its type reference, with comments replaced by
		// spaces, and is null if the type is not a TypeRef.
		return statement instanceof S_Definition definition
				? definition.getTkey() instanceof TypeRef key ? text(key).trim() : null : statement.getKey();
	}

	/** Returns the node from which a behavior keyword can be read or replaced. */
	private INode keyNode() {
		return behavior instanceof S_Definition
				? NodeModelUtils.findActualNodeFor(((S_Definition) behavior).getTkey())
				: NodeModelUtils.findNodesForFeature(behavior, GamlPackage.Literals.FACETS_AND_BLOCK__KEY).getFirst();
	}

	/** Tests whether a container can host a behavior declaration. */
	private static boolean isOwner(final FacetsAndBlock owner) {
		return owner instanceof S_Species || owner instanceof S_Global || owner instanceof S_Experiment;
	}

	/**
	 * Returns the smallest node of {@code type} satisfying both source
	 * coordinates and {@code predicate}.
	 */
	private static <T extends EObject> T smallest(final EObject root, final int offset, final Class<T> type,
			final Predicate<T> predicate) {
		if (root == null || offset < 0)
			return null;
		int length = Integer.MAX_VALUE;
		EObject best = null;
		// eAllContents excludes the root itself, so the root is never a candidate.
		final TreeIterator<EObject> it = root.eAllContents();
		while (it.hasNext()) {
			final EObject object = it.next();
			if (type.isInstance(object) && predicate.test(type.cast(object))) {
				final INode node = NodeModelUtils.findActualNodeFor(object);
				// The end offset is exclusive. Among equal lengths the first match in iteration
				// order is kept, since only a strictly shorter node replaces it.
				if (node != null && offset >= node.getOffset() && offset < node.getEndOffset()
						&& node.getLength() < length) {
					best = object;
					length = node.getLength();
				}
			}
		}
		return type.cast(best);
	}

	/** Returns the immutable initial draft. */
	public BehaviorDraft draft() {
		return original;
	}

	/** Returns whether this object creates rather than edits. */
	public boolean isCreation() {
		return behavior == null;
	}

	/**
	 * Tests whether a document selection lies within the edited behavior's
	 * header or covers the whole behavior. Always false while creating.
	 *
	 * @param offset selection start
	 * @param length selection length (0 for a caret)
	 */
	public boolean isBehaviorSelection(final int offset, final int length) {
		if (behavior == null || offset < 0 || length < 0)
			return false;
		final INode node = NodeModelUtils.findActualNodeFor(behavior);
		final int editableEnd = behavior.getBlock() == null ? node.getEndOffset()
				: NodeModelUtils.findActualNodeFor(behavior.getBlock()).getOffset();
		// Using long keeps offset plus length from overflowing int.
		final long selectionEnd = (long) offset + length;
		// A selection is accepted either inside the header, ending at or before the block, or
		// enclosing the entire behavior.
		return offset >= node.getOffset() && selectionEnd <= editableEnd
				|| offset <= node.getOffset() && selectionEnd >= node.getEndOffset();
	}

	/** Reads the editable fields of a supported behavior. */
	private static BehaviorDraft read(final Statement statement) {
		final BehaviorKind kind = BehaviorKind.of(keyword(statement));
		String name = "";
		if (statement instanceof GamlDefinition definition) {
			if (definition.getName() != null)
				name = definition.getName();
		} else if (statement.getExpr() != null) {
			// Only a plain variable reference is accepted as a positional name; any other
			// expression stops reading.
			if (!(statement.getExpr() instanceof VariableRef))
				throw new IllegalArgumentException(
						"Edit this " + kind.keyword() + "'s name directly in the source.");
			name = text(statement.getExpr()).trim();
		}
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final Facet facet : statement.getFacets()) {
			final String key = key(facet);
			// Facets need an identifier key and an expression without a block, or the wizard
			// cannot round-trip them.
			if (!SpeciesDraft.isIdentifier(key) || facet.getBlock() != null || facet.getExpr() == null)
				throw new IllegalArgumentException(
						"Edit this " + kind.keyword() + "'s " + key + " facet directly in the source.");
			final String value = text(facet.getExpr()).trim();
			if ("name".equals(key)) {
				// A `name:` alias is accepted only when no name was already read, and only as a
				// variable reference.
				if (!name.isEmpty() || !(facet.getExpr() instanceof VariableRef))
					throw new IllegalArgumentException("Edit this " + kind.keyword() + "'s name directly in the source.");
				name = value;
			} else
				facets.add(new SpeciesDraft.Facet(key, value));
		}
		return new BehaviorDraft(kind, name, facets, body(statement));
	}

	/** Returns a facet key without its trailing colon. */
	private static String key(final Facet facet) {
		final String key = facet.getKey() == null ? "" : facet.getKey().trim();
		// `when :` and `when:` both yield `when`.
		return key.endsWith(":") ? key.substring(0, key.length() - 1).trim() : key;
	}

	/** Returns a block body without its original braces. */
	private static String body(final Statement statement) {
		if (statement.getBlock() == null)
			return "";
		final String text = NodeModelUtils.findActualNodeFor(statement.getBlock()).getText();
		// Everything between the first `{` and the last `}` is kept verbatim, including comments
		// and indentation.
		return text.substring(text.indexOf('{') + 1, text.lastIndexOf('}'));
	}

	/** Reads one parsed facet by key, or {@code null}. */
	private static Facet facet(final FacetsAndBlock behavior, final String key) {
		for (final Facet facet : behavior.getFacets())
			if (key(facet).equals(key))
				return facet;
		return null;
	}

	/** Returns a node's text, with each comment replaced by a space. */
	private static String text(final EObject object) {
		final INode node = NodeModelUtils.findActualNodeFor(object);
		final StringBuilder source = new StringBuilder();
		for (final ILeafNode leaf : node.getLeafNodes())
			source.append(leaf.isHidden() && !leaf.getText().isBlank() ? " " : leaf.getText());
		return source.toString();
	}

	/**
	 * Returns names of sibling behaviors of the given kind in the owner block.
	 *
	 * @param kind behavior kind to match
	 * @return names declared by matching sibling behaviors
	 */
	public Set<String> siblingNames(final BehaviorKind kind) {
		return siblingNames(kind, false);
	}

	/** Returns names of all sibling behaviors in the owner block. */
	public Set<String> siblingNames() {
		return siblingNames(null, true);
	}

	/**
	 * Returns names of sibling behaviors in this owner block.
	 *
	 * @param kind behavior kind to match unless {@code includeAll}
	 * @param includeAll whether to include every behavior kind
	 * @return declared names visible to the draft
	 */
	private Set<String> siblingNames(final BehaviorKind kind, final boolean includeAll) {
		final Set<String> names = new TreeSet<>();
		if (owner == null || owner.getBlock() == null)
			return names;
		for (final Statement statement : owner.getBlock().getStatements()) {
			// The edited behavior itself is excluded, so keeping its own name is never reported as
			// a clash.
			if (statement == behavior || !isBehavior(statement) || !includeAll && BehaviorKind.of(keyword(statement)) != kind)
				continue;
			try {
				// Only non-empty names from readable declarations are collected; the TreeSet keeps
				// them sorted and unique.
				final String name = read(statement).name();
				if (!name.isEmpty())
					names.add(name);
			} catch (final IllegalArgumentException ignored) {
				// Declarations the wizard cannot read are skipped.
			}
		}
		return names;
	}

	/**
	 * Returns a blocking live validation, or {@code null}. Name checks cover
	 * sibling behaviors of every kind.
	 *
	 * @param draft fields currently entered in the composer
	 * @return the first blocking error
	 */
	public String validationError(final BehaviorDraft draft) {
		final String blocking = draft.validationError();
		if (blocking != null)
			return blocking;
		// The name check runs against siblings of every kind, not only the draft's kind.
		if (!draft.name().isEmpty() && siblingNames().contains(draft.name()))
			return "A behavior named " + draft.name() + " already exists here; it would replace or be replaced by this "
					+ draft.kind().keyword() + ".";
		return null;
	}

	/**
	 * Builds the action-body context. The document is rendered with a unique
	 * marker as body and split around it.
	 *
	 * @param draft the behavior's fields
	 * @param uri capturing editor or document URI
	 * @return header/body context for serialization
	 */
	public ActionBodyContext bodyContext(final BehaviorDraft draft, final URI uri) {
		if (!draft.kind().hasBody())
			return new ActionBodyContext(uri, render(draft), "");
		final String rendered = render(new BehaviorDraft(draft.kind(), draft.name(), draft.facets(), MARKER));
		final int first = rendered.indexOf(MARKER);
		// The marker must occur exactly once. Text already holding it would make the split
		// ambiguous.
		if (first < 0 || rendered.indexOf(MARKER, first + 1) >= 0)
			throw new IllegalStateException("The document already contains the behavior wizard marker.");
		return new ActionBodyContext(uri, rendered.substring(0, first), rendered.substring(first + MARKER.length()));
	}

	/**
	 * Renders a draft as text against the parsed snapshot.
	 *
	 * @param draft fields to write
	 * @return edited document text; unchanged fields keep their exact nodes
	 */
	public String render(final BehaviorDraft draft) {
		if (behavior == null)
			return create(draft);
		// An unchanged draft returns the exact snapshot, with no patches applied.
		if (draft.equals(original))
			return source;
		final List<Patch> edits = new ArrayList<>();
		if (draft.kind() != original.kind())
			replaceTokens(edits, keyNode(), draft.kind().keyword());
		patchName(draft, edits);
		patchFacets(draft, edits);
		patchBody(draft, edits);
		// Reversing first keeps patches recorded at one offset in their recorded
		// order in the output.
		Collections.reverse(edits);
		// Apply at descending offsets because all patches address the snapshot.
		edits.sort(Comparator.comparingInt(Patch::offset).reversed());
		// Every patch offset refers to the snapshot, never to text already patched.
		final StringBuilder document = new StringBuilder(source);
		for (final Patch edit : edits)
			document.replace(edit.offset(), edit.offset() + edit.length(), edit.text());
		return document.toString();
	}

	/** Records an alias or definition-name rename/removal. */
	private void patchName(final BehaviorDraft draft, final List<Patch> edits) {
		if (draft.name().equals(original.name()))
			return;
		// A `name:` facet takes precedence over a positional or definition name when renaming.
		final Facet alias = facet(behavior, "name");
		if (alias != null) {
			if (draft.name().isEmpty())
				removeFacet(edits, alias);
			else
				replaceTokens(edits, NodeModelUtils.findActualNodeFor(alias.getExpr()), draft.name());
			return;
		}
		INode node = null;
		if (behavior instanceof GamlDefinition) {
			final var nodes = NodeModelUtils.findNodesForFeature(behavior,
					GamlPackage.Literals.GAML_DEFINITION__NAME);
			if (!nodes.isEmpty())
				node = nodes.getFirst();
		} else if (behavior.getExpr() != null)
			node = NodeModelUtils.findActualNodeFor(behavior.getExpr());
		// If there is no name token yet, the name is inserted right after the keyword, turning
		// `reflex` into `reflex move`.
		if (node == null)
			edits.add(new Patch(keyNode().getEndOffset(), 0, " " + draft.name()));
		else if (draft.name().isEmpty())
			removeNode(edits, node);
		else
			replaceTokens(edits, node, draft.name());
	}

	/**
	 * Patches each added, changed or removed facet without touching unchanged
	 * parsed text. Added facets are appended to the header.
	 */
	private void patchFacets(final BehaviorDraft draft, final List<Patch> edits) {
		final StringBuilder additions = new StringBuilder();
		for (final SpeciesDraft.Facet facet : draft.facets()) {
			final String previous = original.facet(facet.name());
			if (previous == null) {
				// New facets are collected in draft order and appended together at the header end
				// as ` key: value`.
				additions.append(' ').append(facet.name()).append(": ").append(facet.value().trim());
			} else if (!previous.equals(facet.value().trim())) {
				replaceTokens(edits, NodeModelUtils.findActualNodeFor(facet(behavior, facet.name()).getExpr()),
						facet.value().trim());
			}
		}
		// Facets present originally but absent from the draft are removed with their separator.
		for (final SpeciesDraft.Facet facet : original.facets())
			if (draft.facet(facet.name()) == null)
				removeFacet(edits, facet(behavior, facet.name()));
		if (!additions.isEmpty())
			edits.add(new Patch(headerEnd(), 0, additions.toString()));
	}

	/** Returns the end of the last real header token, before the body or header-final semicolon. */
	private int headerEnd() {
		final INode node = NodeModelUtils.findActualNodeFor(behavior);
		final int editableEnd = behavior.getBlock() == null ? node.getEndOffset()
				: NodeModelUtils.findActualNodeFor(behavior.getBlock()).getOffset();
		ILeafNode last = null;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			// Leaves from the block's opening brace onward are not header tokens.
			if (leaf.getOffset() >= editableEnd)
				break;
			// In a bodyless declaration, never place a facet after the final `;`.
			if (!leaf.isHidden() && (behavior.getBlock() != null || !";".equals(leaf.getText())
					|| leaf.getEndOffset() != editableEnd))
				last = leaf;
		}
		return last.getEndOffset();
	}

	/** Replaces a changed body between its original braces, or inserts one. */
	private void patchBody(final BehaviorDraft draft, final List<Patch> edits) {
		if (!draft.kind().hasBody() || draft.body().equals(original.body()))
			return;
		if (behavior.getBlock() != null) {
			final INode node = NodeModelUtils.findActualNodeFor(behavior.getBlock());
			// getText starts at the total offset, which includes leading hidden text, so brace
			// positions are measured from getTotalOffset. The body between the braces is replaced
			// and both braces are kept.
			final int open = node.getTotalOffset() + node.getText().indexOf('{') + 1;
			final int close = node.getTotalOffset() + node.getText().lastIndexOf('}');
			edits.add(new Patch(open, close - open, draft.body()));
			return;
		}
		// Replace the last real token of a bodyless declaration with a new block.
		ILeafNode terminator = null;
		for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(behavior).getLeafNodes())
			if (!leaf.isHidden())
				terminator = leaf;
		final String body = block(draft.body(), lineIndent(NodeModelUtils.findActualNodeFor(behavior).getOffset()));
		edits.add(new Patch(terminator.getOffset(), terminator.getLength(), " " + body));
	}

	/** Generates a declaration and inserts it before the owner's closing brace. */
	private String create(final BehaviorDraft draft) {
		final INode ownerNode = NodeModelUtils.findActualNodeFor(owner.getBlock());
		// getTotalOffset is used for the same reason as in patchBody: getText includes leading
		// hidden text.
		final int close = ownerNode.getTotalOffset() + ownerNode.getText().lastIndexOf('}');
		// Children are indented one tab deeper than the line holding the owner's opening brace.
		final String childIndent = lineIndent(ownerNode.getTotalOffset() + ownerNode.getText().indexOf('{')) + "\t";
		final String declaration = draft.header() + (draft.kind().hasBody()
				? " " + block(draft.body(), childIndent) : ";");
		// `lastIndexOf` returning -1 gives 0, so a brace on the first line still yields a valid
		// line start.
		final int lineStart = source.lastIndexOf('\n', close - 1) + 1;
		// A foot alone on its line gets the declaration inserted above it. Otherwise the line is
		// broken before the brace, and the brace is re-indented to its old line's indent.
		final boolean footOnOwnLine = source.substring(lineStart, close).isBlank();
		final String eol = newline();
		if (footOnOwnLine)
			return source.substring(0, lineStart) + childIndent + declaration + eol + source.substring(lineStart);
		return source.substring(0, close) + eol + childIndent + declaration + eol
				+ lineIndent(close) + source.substring(close);
	}

	/** Wraps a body in braces, closing at the given indent when needed. */
	private String block(final String body, final String indent) {
		final String eol = newline();
		if (body.isBlank())
			return "{" + eol + indent + "}";
		// If the body already starts with a newline, or ends with a blank last line, no extra line
		// break is added. For example, "\n\tdo x;\n" is wrapped as "{" + body + "}".
		final int last = body.lastIndexOf('\n');
		final boolean newLineBeforeFoot = last >= 0 && body.substring(last + 1).isBlank();
		return "{" + (body.startsWith("\n") || body.startsWith("\r") ? "" : eol) + body
				+ (newLineBeforeFoot ? "" : eol + indent) + "}";
	}

	/** Returns leading whitespace on the line containing {@code offset}. */
	private String lineIndent(final int offset) {
		// For offset 0, `lastIndexOf(..., -1)` returns -1, so the indent is read from the start of
		// the source.
		int start = source.lastIndexOf('\n', offset - 1) + 1;
		int end = start;
		while (end < source.length() && (source.charAt(end) == ' ' || source.charAt(end) == '\t'))
			end++;
		return source.substring(start, end);
	}

	/** Returns the line separator used by the source. */
	private String newline() {
		// A single CRLF anywhere makes every inserted line break CRLF.
		return source.contains("\r\n") ? "\r\n" : "\n";
	}

	/** Removes a facet node and at most one immediate separating whitespace node. */
	private void removeFacet(final List<Patch> edits, final Facet facet) {
		removeNode(edits, NodeModelUtils.findActualNodeFor(facet));
	}

	/** Removes one parsed node, with its immediate separator only when safe. */
	private void removeNode(final List<Patch> edits, final INode node) {
		// This finds the leaf just before the node inside the behavior, which is a candidate
		// separator to drop with it.
		ILeafNode whitespace = null;
		for (final ILeafNode leaf : NodeModelUtils.findActualNodeFor(behavior).getLeafNodes()) {
			if (leaf.getOffset() >= node.getOffset())
				break;
			whitespace = leaf;
		}
		boolean hasComment = false;
		for (final ILeafNode leaf : node.getLeafNodes())
			hasComment |= leaf.isHidden() && !leaf.getText().isBlank();
		// The preceding whitespace is dropped only if the node holds no comment and that
		// whitespace directly touches the node. This avoids joining a kept comment to the previous
		// token.
		if (!hasComment && whitespace != null && whitespace.isHidden() && whitespace.getText().isBlank()
				&& whitespace.getEndOffset() == node.getOffset()) {
			edits.add(new Patch(whitespace.getOffset(), whitespace.getLength(), ""));
		}
		// Remove tokens and whitespace, keeping comments.
		for (final ILeafNode leaf : node.getLeafNodes()) {
			// Tokens and blank hidden leaves are removed, while comment leaves stay in place.
			if (leaf.getOffset() >= node.getOffset() && (!leaf.isHidden() || leaf.getText().isBlank()))
				edits.add(new Patch(leaf.getOffset(), leaf.getLength(), ""));
		}
	}

	/**
	 * Replaces a node's non-hidden tokens with one replacement. Comments inside
	 * the node are kept; the replacement goes into the first token and the
	 * other tokens are emptied.
	 */
	private static void replaceTokens(final List<Patch> edits, final INode node, final String replacement) {
		ILeafNode first = null;
		ILeafNode last = null;
		boolean hasInternalHidden = false;
		for (final ILeafNode leaf : node.getLeafNodes()) {
			if (leaf.isHidden()) {
				hasInternalHidden |= first != null && !leaf.getText().isBlank();
				continue;
			}
			if (first == null)
				first = leaf;
			last = leaf;
		}
		if (first == null)
			return;
		// A comment between the first and last token must survive, so each token is patched on its
		// own and the first takes the replacement. Otherwise one patch spans from the first token
		// to the last, swallowing the whitespace between them.
		if (hasInternalHidden && first != last) {
			boolean isFirst = true;
			for (final ILeafNode leaf : node.getLeafNodes()) {
				if (leaf.isHidden())
					continue;
				edits.add(new Patch(leaf.getOffset(), leaf.getLength(), isFirst ? replacement : ""));
				isFirst = false;
			}
			return;
		}
		// For a node `a . b` without comments, this becomes one patch from `a` to the end of `b`.
		edits.add(new Patch(first.getOffset(), last.getEndOffset() - first.getOffset(), replacement));
	}

}
