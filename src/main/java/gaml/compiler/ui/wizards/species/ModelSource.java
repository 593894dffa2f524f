/*
 * Edits the header of an existing GAML model's global statement, or generates a complete new model
 * file. The public constructor parses the text, finds the global under the caret and records its
 * header draft and documentation as the baseline. validationError checks a draft: facets and
 * variable expressions are checked one by one, changes outside the header are refused, and the
 * fully rendered text is re-parsed. render turns the differences from the baseline into offset
 * patches (model name, changed, removed and added facets, documentation) and applies them to the
 * source. In creation mode global is null, render is refused and newModel builds the text instead.
 */
package gaml.compiler.ui.wizards.species;

import gaml.compiler.gaml.Model;
import gaml.compiler.gaml.S_Global;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParser;

/**
 * Creates or updates a GAML model through the same species source model as an embedded species: one global
 * statement declares the header. All results use ordinary textual edits and the normal parser for validation.
 */
public final class ModelSource {

	/** Null in creation mode, where {@link #render} is unavailable. */
	private final String source;

	/**
	 * Used both at construction and for every re-parse that validation performs.
	 */
	private final IParser parser;
	private final Model model;
	private final S_Global global;
	/**
	 * Baseline header; render and validationError compare drafts against it to decide what to
	 * patch or refuse.
	 */
	private final SpeciesDraft original;

	/** {@link ModelDocumentation#EMPTY} in creation mode: a file that does not exist yet has no documentation. */
	private final ModelDocumentation documentation;

	/**
	 * Leaves source, model and global null; a null global is the test every method uses for
	 * creation mode.
	 */
	private ModelSource(final IParser parser) {
		this.source = null;
		this.parser = parser;
		this.model = null;
		this.global = null;
		this.original = SpeciesDraft.empty();
		this.documentation = ModelDocumentation.EMPTY;
	}

	public ModelSource(final String source, final int offset, final IParser parser) {
		this.source = Objects.requireNonNull(source);
		this.parser = parser;
		final var result = parser.parse(new StringReader(source));
		if (result.hasSyntaxErrors()) throw new IllegalArgumentException("Fix the document's syntax errors first.");
		if (!(result.getRootASTElement() instanceof Model parsed)) throw new IllegalArgumentException(
				"Model settings require a GAML model, not an experiment file.");
		model = parsed;
		S_Global found = null;
		// The last global whose node range holds the offset wins; the range is half-open, so with
		// a global at 10..50, offset 50 is outside.
		if (model.getBlock() != null) for (final var element : model.getBlock().getStatements())
			if (element instanceof S_Global candidate) {
				final var actual = NodeModelUtils.findActualNodeFor(candidate);
				if (offset >= actual.getOffset() && offset < actual.getEndOffset()) found = candidate;
			}
		if (found == null) throw new IllegalArgumentException("Select the global declaration.");
		// A block is required because render inserts new facets at the block's start offset.
		if (found.getBlock() == null) throw new IllegalArgumentException(
				"This global has no editable block. Edit its declaration in the source.");
		global = found;
		original = SpeciesSource.readHeader(global, model.getName());
		documentation = ModelDocumentation.read(source);
	}

	/** The creation-mode source: header only, since a file that does not exist yet has no syntax to parse. */
	public static ModelSource creation(final IParser parser) { return new ModelSource(parser); }

	public SpeciesDraft draft() { return original; }

	/** The editable documentation header; {@link ModelDocumentation#EMPTY} while creating. */
	public ModelDocumentation documentation() { return documentation; }

	/**
	 * True when the selection lies in the header before the block, or covers the whole global;
	 * e.g. header 10..60 with block at 40: (12,5) ends at 17 ≤ 40.
	 */
	public boolean isGlobalSelection(final int offset, final int length) {
		if (global == null || offset < 0 || length < 0) return false;
		final var header = NodeModelUtils.findActualNodeFor(global);
		final var block = NodeModelUtils.findActualNodeFor(global.getBlock());
		// Widened to long so a large offset plus length cannot overflow int.
		final var end = (long) offset + length;
		return offset >= header.getOffset() && end <= block.getOffset()
				|| offset <= header.getOffset() && end >= header.getEndOffset();
	}

	/** Only built-ins are offered as facet choices. */
	public SpeciesWizardContext context() { return SpeciesWizardContext.builtIns(); }

	public String validationError(final SpeciesDraft draft) {
		String error = draft.validationError();
		if (error != null)
			return error.startsWith("Species name") ? "Model name must be a GAML identifier." : error;
		for (final var facet : draft.facets())
			if (!isExpression(facet.value())) return "Enter a single valid GAML expression for facet " + facet.name()
					+ ".";
		for (final var variable : draft.variables()) {
			final String[] expressions = { variable.init(), variable.update(), variable.function(), variable.min(),
					variable.max() }, labels = { "init", "update", "function", "min", "max" };
			// Blank expressions are optional and skipped; each one that is set must parse on its
			// own.
			for (var i = 0; i < expressions.length; i++)
				if (!expressions[i].isBlank() && !isExpression(expressions[i])) return "Enter a single valid GAML expression for " + variable.name()
						+ " " + labels[i] + ".";
		}
		// For an existing global, only header changes are allowed; variable, init or reflex-order
		// differences are refused.
		if (global != null && (!draft.variables().equals(original.variables()) || !draft.init().equals(original.init())
				|| !draft.reflexOrder().equals(original.reflexOrder())))
			return "Edit existing global declarations in the source editor.";
		if (global == null && !draft.reflexOrder().isEmpty()) return "A new model has no reflexes to reorder.";
		// The full resulting text is re-parsed, so errors caused by how the pieces combine are
		// also caught.
		final var updated = global == null ? newModel(draft, ModelDocumentation.EMPTY, "\n") : render(draft, documentation);
		// Returns on the first reported syntax error.
		for (final var syntax : parser.parse(new StringReader(updated)).getSyntaxErrors())
			return "GAML syntax error at line " + syntax.getStartLine() + ": "
					+ syntax.getSyntaxErrorMessage().getMessage();
		return null;
	}

	private boolean isExpression(final String text) {
		// Wraps the text as a facet value of a throwaway global; text that parses but spills into
		// extra facets or statements fails the structural checks below.
		final var result = parser.parse(new StringReader("model __model_wizard\nglobal frequency: " + text + " {}"));
		return !result.hasSyntaxErrors() && result.getRootASTElement() instanceof Model probe
				&& probe.getBlock().getStatements().size() == 1
				&& probe.getBlock().getStatements().getFirst() instanceof S_Global probeGlobal
				&& probeGlobal.getFacets().size() == 1 && probeGlobal.getBlock() != null
				&& probeGlobal.getBlock().getStatements().isEmpty();
	}

	public String render(final SpeciesDraft draft, final ModelDocumentation documentation) {
		if (global == null) throw new IllegalStateException("Use newModel for a model that does not exist yet.");
		final List<SpeciesSource.Patch> patches = new ArrayList<>();
		if (!draft.name().equals(original.name())) {
			// The patch spans the model's name token.
			final var name = NodeModelUtils.findNodesForFeature(model, model.eClass().getEStructuralFeature("name"))
					.getFirst();
			patches.add(new SpeciesSource.Patch(name.getOffset(), name.getLength(), draft.name()));
		}
		final var oldHeader = SpeciesSource.header(original);
		final var newHeader = SpeciesSource.header(draft);
		final var existingKeys = new HashSet<String>();
		for (final var facet : global.getFacets()) {
			final var key = SpeciesSource.key(facet);
			existingKeys.add(key);
			// Skills are left untouched when the skill lists are equal, whatever their rendered
			// header strings.
			if ("skills".equals(key) && original.skills().equals(draft.skills())) continue;
			if (Objects.equals(oldHeader.get(key), newHeader.get(key))) continue;
			// A key still present gets only its expression tokens replaced; a removed key loses
			// the whole facet.
			if (newHeader.containsKey(key)) SpeciesSource.replaceTokens(patches,
					NodeModelUtils.findActualNodeFor(facet.getExpr()), newHeader.get(key));
			else SpeciesSource.replaceTokens(patches, NodeModelUtils.findActualNodeFor(facet), "");
		}
		final StringBuilder additions = new StringBuilder();
		// New facets are written as "key: value " and inserted just before the block, e.g.
		// "frequency: 2 {".
		newHeader.forEach((key, value) -> { if (!existingKeys.contains(key)) additions.append(key).append(": ").append(value)
				.append(' '); });
		if (!additions.isEmpty()) {
			final var block = NodeModelUtils.findActualNodeFor(global.getBlock());
			patches.add(new SpeciesSource.Patch(block.getOffset(), 0, additions.toString()));
		}
		documentationPatch(draft.name(), Objects.requireNonNull(documentation), patches);
		// Applying patches from the highest offset down keeps lower offsets valid, which assumes
		// patches never overlap.
		patches.sort(Comparator.comparingInt(SpeciesSource.Patch::offset).reversed());
		final StringBuilder text = new StringBuilder(source);
		for (final var patch : patches)
			text.replace(patch.offset(), patch.offset() + patch.length(), patch.text());
		return text.toString();
	}

	/**
	 * Untouched documentation stays byte-identical, a model without a header gets one inserted when there is
	 * something to document, and changed documentation is rewritten in the canonical shape. When only the model
	 * name changes, the header's name line follows it.
	 */
	private void documentationPatch(final String name, final ModelDocumentation edited, final List<SpeciesSource.Patch> patches) {
		// Located in the original source; offsets stay valid because patches are applied later, in
		// descending order.
		final var header = ModelDocumentation.headerRange(source);
		final var newline = newline();
		if (header == null) {
			if (edited.isEmpty()) return;
			// Inserted before the first code token, followed by a blank line.
			final var offset = firstToken();
			patches.add(new SpeciesSource.Patch(offset, 0, edited.comment(name, newline) + newline + newline));
		} else if (!edited.equals(documentation)) {
			// Replacing the whole region keeps license line comments above the block intact and gives a
			// `/**`-written header the canonical shape.
			patches.add(new SpeciesSource.Patch(header[0], header[1] - header[0], edited.comment(name, newline)));
		} else if (!name.equals(original.name())) {
			// Case-insensitive, line-anchored match of the Name line, limited to the header
			// region; group 2 is the name value.
			final var matcher = Pattern.compile("(?im)^([\\s*]*Name:[ \\t]*)([^\\r\\n]*)").matcher(source)
					.region(header[0], header[1]);
			// When the header has no Name line, the rename leaves the documentation unchanged.
			if (matcher.find())
				patches.add(new SpeciesSource.Patch(matcher.start(2), matcher.end(2) - matcher.start(2), name));
		}
	}

	/** Where code begins, so that line comments above a new header survive. */
	private int firstToken() {
		// Hidden leaves hold whitespace and comments; 0 when the model has no visible token.
		for (final var leaf : NodeModelUtils.getNode(model).getLeafNodes())
			if (!leaf.isHidden()) return leaf.getOffset();
		return 0;
	}

	/**
	 * Keeps CRLF if the source already uses it anywhere, so inserted lines match.
	 */
	private String newline() { return source.contains("\r\n") ? "\r\n" : "\n"; }

	public static String newModel(final SpeciesDraft draft, final ModelDocumentation documentation,
			final String newline) {
		final var modelName = draft.name();
		// Produces the documentation comment, the model line, the global declaration and an empty
		// gui experiment named after the model, separated by blank lines.
		return documentation.comment(modelName, newline) + newline + newline + "model " + modelName + newline + newline
				+ SpeciesSource.declaration(draft, newline, SpeciesWizard.Kind.MODEL) + newline + newline
				+ "experiment " + modelName + " type: gui {" + newline + "\toutput {" + newline + "\t}" + newline
				+ "}" + newline;
	}
}
