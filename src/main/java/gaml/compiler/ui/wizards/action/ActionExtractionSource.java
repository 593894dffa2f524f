/*
 * Supports moving a selected range of GAML statements into a new action. The constructor checks
 * the range and builds an ActionSource positioned at the selection. It parses the whole source
 * once to record any reason the selection cannot be moved. It also proposes an unused action name,
 * with the selected text as the body. render asks ActionSource to insert the action and, when the
 * selection is included, replaces the selection with a "do" call. bodyContext renders with a
 * marker body and splits the result around that marker. All fields are fixed after construction.
 */
package gaml.compiler.ui.wizards.action;

import gaml.compiler.gaml.Block;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.S_Global;
import gaml.compiler.gaml.S_Species;
import gaml.compiler.gaml.Statement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParser;

public final class ActionExtractionSource {
	private final String source;
	private final int offset;
	private final int length;
	private final IParser parser;
	private final ActionSource creation;
	private final String problem;
	private final ActionDraft original;

	public ActionExtractionSource(final String source, final int offset, final int length, final IParser parser) {
		// The long cast keeps offset + length from overflowing int. An empty selection is
		// rejected.
		if (offset < 0 || length <= 0 || (long) offset + length > source.length())
			throw new IllegalArgumentException("Select complete statements to include in the action.");
		this.source = source;
		this.offset = offset;
		this.length = length;
		this.parser = parser;
		creation = new ActionSource(source, offset, parser, true);
		// A null problem means the selection can be extracted.
		problem = selectionProblem(parser.parse(new StringReader(source)).getRootASTElement());
		var candidate = "my_action";
		var number = 2;
		// Example: if my_action and my_action_2 already exist, the loop stops at my_action_3.
		while (creation.siblingActions().contains(candidate)) {
			candidate = "my_action_" + number;
			number++;
		}
		original = new ActionDraft(candidate, ActionDraft.NO_RETURN, false, List.of(),
				source.substring(offset, offset + length));
	}

	public ActionDraft draft() { return original; }

	public ActionSource creation() { return creation; }

	public String validationError(final ActionDraft draft, final boolean includeSelection) {
		final String creationError = creation.validationError(draft);
		// When the selection is not included, selection problems and the virtual flag are ignored.
		if (creationError != null || !includeSelection) return creationError;
		if (problem != null) return problem;
		if (draft.virtual()) return "An extracted action cannot be virtual. Uncheck Include selection to create a virtual action.";
		return null;
	}

	private String selectionProblem(final EObject root) {
		// Find the smallest executable block strictly enclosing the selection
		Block owner = null;
		var ownerLength = Integer.MAX_VALUE;
		for (final var iterator = root.eAllContents(); iterator.hasNext(); ) {
			final EObject candidate = iterator.next();
			if (!(candidate instanceof Block block)) continue;
			// Blocks whose container is a global, species or experiment are not used as owners;
			// blocks nested inside them still are.
			if (isOwner(block.eContainer())) continue;
			final INode node = NodeModelUtils.findActualNodeFor(block);
			// Only nodes that start before the selection and end after it count as enclosing.
			// Keeping the smallest length picks the innermost such block.
			if (node != null && node.getOffset() < offset && node.getEndOffset() > offset + length
					&& node.getLength() < ownerLength) {
				owner = block;
				ownerLength = node.getLength();
			}
		}
		if (owner == null)
			return "Select complete statements inside an action, reflex or another executable block.";
		final List<Statement> selected = new ArrayList<>();
		for (final Statement statement : owner.getStatements()) {
			final INode node = NodeModelUtils.findActualNodeFor(statement);
			// Statements lying wholly outside the selection are skipped. One that is only partly
			// inside causes a failure.
			if (node.getOffset() >= offset + length || node.getEndOffset() <= offset) continue;
			if (node.getOffset() < offset || node.getEndOffset() > offset + length)
				return "The selection cuts through a statement. Select complete statements only.";
			selected.add(statement);
		}
		if (selected.isEmpty()) return "Select at least one complete executable statement.";
		for (final ILeafNode leaf : NodeModelUtils.getNode(root).getLeafNodes()) {
			if (leaf.getOffset() >= offset + length || leaf.getEndOffset() <= offset) continue;
			// Leaves that partly overlap the selection are allowed only if their text is blank,
			// such as surrounding whitespace.
			if ((leaf.getOffset() < offset || leaf.getEndOffset() > offset + length) && !leaf.getText().isBlank())
				return "The selection cuts through a token or comment.";
			if (!leaf.isHidden() && List.of("return", "break", "continue").contains(leaf.getText()))
				return "Selections containing return, break or continue cannot be moved safely into a separate action.";
			// Every visible token must lie inside one of the selected statements. This rejects
			// tokens of the owner block itself, such as its braces.
			if (!leaf.isHidden() && selected.stream().noneMatch(statement -> {
				final INode node = NodeModelUtils.findActualNodeFor(statement);
				return leaf.getOffset() >= node.getOffset() && leaf.getEndOffset() <= node.getEndOffset();
			}))
				return "Select only complete sibling statements and their comments.";
		}
		// Walks up from the owner block until it reaches a global, species or experiment. A
		// drawing or output statement anywhere on that path blocks extraction.
		for (EObject parent = owner.eContainer(); parent != null && !isOwner(parent); parent = parent.eContainer())
			if (parent instanceof Statement statement && List.of("aspect", "output", "display", "graphics", "overlay")
					.contains(statement.getKey()))
				return "Drawing/output code cannot be extracted as an agent action.";
		return null;
	}

	private static boolean isOwner(final EObject object) {
		return object instanceof S_Global || object instanceof S_Species || object instanceof S_Experiment;
	}

	public String render(final ActionDraft draft, final boolean includeSelection) {
		final String error = validationError(draft, includeSelection);
		if (error != null) throw new IllegalArgumentException(error);
		final String baseline = creation.render(draft);
		if (!includeSelection) return baseline;
		// This check confirms that the text up to the end of the selection is unchanged, so offset
		// and length still point at the selection inside the baseline.
		if (!baseline.startsWith(source.substring(0, offset + length)))
			throw new IllegalStateException("The action insertion overlaps the selected statements.");
		return baseline.substring(0, offset) + call(draft) + baseline.substring(offset + length);
	}

	private String call(final ActionDraft draft) {
		final String selected = source.substring(offset, offset + length);
		var start = 0;
		while (start < selected.length() && Character.isWhitespace(selected.charAt(start))) start++;
		var end = selected.length();
		while (end > start && Character.isWhitespace(selected.charAt(end - 1))) end--;
		// Only arguments without a default value are passed, each one taking the variable of the
		// same name.
		final List<String> callArguments = draft.arguments().stream().filter(argument -> argument.defaultValue().isBlank())
				.map(argument -> argument.name() + ": " + argument.name()).toList();
		return selected.substring(0, start) + "do " + draft.name()
				+ (callArguments.isEmpty() ? "" : " (" + String.join(", ", callArguments) + ")") + ";"
				+ selected.substring(end);
	}

	public ActionBodyContext bodyContext(final ActionDraft draft, final boolean includeSelection, final URI uri) {
		// Placeholder body, made unique in the source, used to locate the action body in the rendered text
		String marker = "/*__action_wizard_body_context__*/";
		while (source.contains(marker)) marker += "_";
		// Virtual is forced off, which also avoids the virtual rejection when the selection is
		// included.
		final String candidate = render(new ActionDraft(draft.name(), draft.returnType(), false, draft.arguments(), marker),
				includeSelection);
		if (parser.parse(new StringReader(candidate)).hasSyntaxErrors())
			throw new IllegalArgumentException("The action and replacement call must contain valid GAML statements.");
		final int start = candidate.indexOf(marker);
		// The marker must appear exactly once; otherwise prefix and suffix would be ambiguous.
		if (start < 0 || candidate.indexOf(marker, start + marker.length()) >= 0)
			throw new IllegalStateException("Cannot locate the extracted action body.");
		return new ActionBodyContext(uri, candidate.substring(0, start), candidate.substring(start + marker.length()));
	}
}
