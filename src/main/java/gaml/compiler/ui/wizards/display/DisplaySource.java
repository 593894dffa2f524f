/*
 * Edits one GAML display declaration as structured drafts and writes changes back as small text
 * patches. The constructor parses the whole source, finds the innermost experiment around the
 * cursor (and, when editing, the innermost display), and reads that display into a DisplayDraft
 * whose layers each keep their exact source slice. render compares a changed draft with that
 * original and builds offset patches for the name, facets and body, which apply splices in from
 * the end backward. In creation mode it inserts a new declaration into an output block instead.
 * Layer fragments are parsed by wrapping them between PREFIX and SUFFIX so they form the body of a
 * dummy display, and any structure that cannot be read as plain expression facets becomes a raw
 * layer kept verbatim.
 */
package gaml.compiler.ui.wizards.display;

import gaml.compiler.gaml.Block;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.FacetsAndBlock;
import gaml.compiler.gaml.GamlPackage;
import gaml.compiler.gaml.S_Definition;
import gaml.compiler.gaml.S_Display;
import gaml.compiler.gaml.S_Experiment;
import gaml.compiler.gaml.S_Species;
import gaml.compiler.gaml.Statement;
import gaml.compiler.gaml.StringLiteral;
import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.experiment.ExperimentDraft;
import gaml.compiler.ui.wizards.species.SpeciesDraft;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.parser.IParser;

/// Parses one GAML display, returns normalized drafts, and renders only patches.
public final class DisplaySource {

	/**
	 * PREFIX ends with the dummy display's opening brace, and SUFFIX starts with a newline and
	 * then its closing brace. A fragment placed between them therefore starts at offset
	 * PREFIX.length(), and the closing brace sits at PREFIX.length() + fragment length + 1; wrap,
	 * parseBody and lineCommentAtEnd depend on these exact offsets.
	 */
	private static final String PREFIX =
			"model display_wizard\nexperiment e type: gui { output { display d {";
	private static final String SUFFIX = "\n} } }\n";

	/**
	 * bodyStart is where the fragment begins inside text. renderLayer passes it to apply so that
	 * offsets in the wrapped text map back onto the bare fragment.
	 */
	private record Wrapped(String text, S_Display display, int bodyStart) {}
	/**
	 * Replaces length characters at offset with text. Offsets always refer to the text as it was
	 * parsed, not to a partly patched result.
	 */
	private record Patch(int offset, int length, String text) {}

	/// Parsed display structure plus freeform content after its final statement.
	public record Body(List<LayerDraft> layers, String trailingSource) {
		/**
		 * copyOf makes the list immutable and rejects null entries, so a Body cannot change after
		 * it is built.
		 */
		public Body {
			layers = List.copyOf(layers);
		}
	}

	private final String source;
	private final IParser parser;
	private final S_Display display;
	private final S_Experiment owner;
	private final Statement selectedOutput;
	private final DisplayDraft original;

	/**
	 * parse throws IllegalArgumentException on any syntax error, so construction fails before any
	 * lookup takes place.
	 */
	public DisplaySource(final String source, final int offset, final IParser parser, final boolean creation) {
		this.source = source;
		this.parser = parser;
		final var root = parse(source, parser);
		display = creation ? null : containing(root, offset, S_Display.class);
		owner = containing(root, offset, S_Experiment.class);
		Statement output = null;
		// Takes an output or permanent statement with a block only when the cursor lies inside it.
		// The loop has no break, so the last match wins; create uses this statement as its
		// preferred insertion target.
		if (owner != null && owner.getBlock() != null)
			for (final var statement : owner.getBlock().getStatements())
				if (("output".equals(statement.getKey()) || "permanent".equals(statement.getKey()))
						&& statement.getBlock() != null
						&& offset >= node(statement).getOffset()
						&& offset < node(statement).getEndOffset())
					output = statement;
		selectedOutput = output;
		if (creation) {
			if (!canCreate(root, offset))
				throw new IllegalArgumentException(
						"Place the cursor inside an experiment to add a display. Displays belong in its output section; an output section will be created if needed.");
			original = DisplayDraft.empty();
		} else {
			if (display == null)
				throw new IllegalArgumentException("Place the cursor in a display declaration.");
			// The type facet is left out of the facet list and kept as the draft's renderer;
			// render adds it back as a facet on both sides when it compares drafts.
			final var facets = readFacets(display, "type");
			final var body = readBody(source, display);
			original = new DisplayDraft(display.getName(), value(display, "type"), facets,
					body.layers(), body.trailingSource());
		}
	}

	public DisplayDraft draft() { return original; }
	/**
	 * In edit mode the constructor throws if no display is found, so a null display means creation
	 * mode.
	 */
	public boolean isCreation() { return display == null; }

	/**
	 * A null root or a negative offset returns false without searching. Otherwise an experiment
	 * with a block must contain offset.
	 */
	public static boolean canCreate(final EObject root, final int offset) {
		if (root == null || offset < 0) return false;
		final var owner = containing(root, offset, S_Experiment.class);
		return owner != null && owner.getBlock() != null;
	}

	public boolean isDisplaySelection(final int offset, final int length) {
		if (display == null || length < 0) return false;
		final var node = node(display);
		// The long cast keeps offset + length from overflowing int. A wrapped negative sum would
		// otherwise pass the end check.
		return offset >= node.getOffset() && (long) offset + length <= node.getEndOffset();
	}

	public String validationError(final DisplayDraft draft) {
		final var error = draft.validationError();
		if (error != null) return error;
		// Display names must be unique within the owning experiment.
		if (owner != null)
			for (final var iterator = owner.eAllContents(); iterator.hasNext();) {
				final var candidate = iterator.next();
				// The identity test skips the display being edited, so it may keep its own name.
				// In creation mode display is null, so every display in the experiment counts.
				if (candidate instanceof S_Display other && other != display
						&& draft.name().equals(other.getName()))
					return "A display named " + draft.name() + " already exists in this owner.";
			}
		if (display == null) return null;
		// An existing layer keeps its kind.
		for (final var layer : draft.layers()) {
			// Layers are matched by id, and ids come from the original read. Only layers carried
			// over from original are checked; newly added layers pass.
			for (final var old : original.layers())
				if (layer.id().equals(old.id()) && layer.kind() != old.kind())
					return "An existing layer's kind cannot be changed. Add a new layer instead.";
		}
		return null;
	}

	public ActionBodyContext bodyContext(final DisplayDraft draft, final URI uri) {
		// Gives the context the whole model as it would read after the draft is applied, with an
		// empty third argument.
		return new ActionBodyContext(uri, render(draft), "");
	}

	public List<String> speciesNames() { return names(false); }
	public List<String> gridNames() { return names(true); }

	/// Returns aspect names visible to a species, including aspects inherited through its parent.
	public List<String> aspectNames(String species) {
		// Reparses the current source on every call. When two species share a name, the map keeps
		// the one met last.
		final var root = parse(source, parser);
		final Map<String, S_Species> declarations = new HashMap<>();
		for (final var iterator = root.eAllContents(); iterator.hasNext();) {
			final var candidate = iterator.next();
			if (candidate instanceof S_Species declaration)
				declarations.put(declaration.getName(), declaration);
		}
		final Set<String> result = new TreeSet<>();
		// Walks up the parent chain starting at species. seen.add fails on a name already visited,
		// so a parent cycle ends the loop. A name with no declaration also ends it, including the
		// empty string that value returns when a parent facet is missing.
		for (final var seen = new HashSet<String>(); seen.add(species) && declarations.containsKey(species);) {
			final var declaration = declarations.get(species);
			// An aspect is either a definition whose type token text is exactly aspect (its name
			// is collected) or a statement keyed aspect with an expression (its expression text is
			// collected). The TreeSet sorts the names and drops ones inherited more than once.
			if (declaration.getBlock() != null) for (final var statement : declaration.getBlock().getStatements())
				if (statement instanceof S_Definition definition && definition.getTkey() != null
						&& "aspect".equals(tokens(node(definition.getTkey()))))
					result.add(definition.getName());
				else if ("aspect".equals(statement.getKey()) && statement.getExpr() != null)
					result.add(expression(statement));
			species = value(declaration, "parent");
		}
		return List.copyOf(result);
	}

	/**
	 * With grid false every species declaration counts; with grid true only those whose keyword is
	 * grid. The result is deduplicated and sorted.
	 */
	private List<String> names(final boolean grid) {
		final List<String> names = new ArrayList<>();
		for (final var iterator = parse(source, parser).eAllContents(); iterator.hasNext();)
			if (iterator.next() instanceof S_Species species
					&& (!grid || "grid".equals(species.getKey())))
				names.add(species.getName());
		return names.stream().distinct().sorted().toList();
	}

	/// Replaces the selected display only, preserving surrounding source.
	public String render(final DisplayDraft draft) {
		// In edit mode an unchanged draft returns the source untouched, byte for byte.
		if (draft.equals(original) && display != null) return source;
		if (display == null) return create(draft);
		final List<Patch> patches = new ArrayList<>();
		if (!draft.name().equals(original.name()))
			replace(patches, nameNode(display), ExperimentDraft.quoteName(draft.name()));
		// The renderer is written as the type: facet.
		final var oldFacets = new ArrayList<>(original.facets());
		final var newFacets = new ArrayList<>(draft.facets());
		// Example: an original renderer of opengl and an empty draft renderer put type only in the
		// old list, so patchFacets removes the type facet. The reverse inserts a type facet after
		// the header.
		if (!original.renderer().isEmpty()) oldFacets.add(new SpeciesDraft.Facet("type", original.renderer()));
		if (!draft.renderer().isEmpty()) newFacets.add(new SpeciesDraft.Facet("type", draft.renderer()));
		patchFacets(patches, display, oldFacets, newFacets);
		// Any change to the layers or the trailing text replaces everything between the display's
		// braces with a freshly rendered body. Unchanged layers still come back verbatim through
		// renderLayer.
		if (!draft.layers().equals(original.layers())
				|| !draft.trailingSource().equals(original.trailingSource())) {
			final int start = open(display.getBlock()) + 1;
			final int end = close(display.getBlock());
			patches.add(new Patch(start, end - start, renderBody(
					draft.layers(), draft.trailingSource(), parser)));
		}
		return apply(source, patches, 0);
	}

	private String create(final DisplayDraft draft) {
		// Falls back to the first output statement with a block. A permanent section is used only
		// when the cursor was inside it.
		var output = selectedOutput;
		if (output == null) for (final var statement : owner.getBlock().getStatements())
			if ("output".equals(statement.getKey()) && statement.getBlock() != null) {
				output = statement;
				break;
			}
		final var rendered = renderDisplay(draft, parser);
		if (output != null) return insert(source, output.getBlock(), rendered);
		// When the experiment has no output section, the display is wrapped in a new one placed at
		// the end of the experiment block.
		return insert(source, owner.getBlock(), "output {\n" + rendered + "\n}");
	}

	private static String insert(final String source, final Block block, final String rendered) {
		final int close = close(block);
		// Finds the start of the line that holds the block's last closing brace. lastIndexOf
		// returns -1 when no newline comes before it, which gives line start 0.
		final int start = source.lastIndexOf('\n', close - 1) + 1;
		final var newline = source.contains("\r\n") ? "\r\n" : "\n";
		var indent = source.substring(start, close);
		final int insertAt;
		// If only whitespace precedes the brace, the text goes at the start of that line, one tab
		// deeper than the brace, and ends with a newline so the brace keeps its own line.
		// Otherwise the indent is dropped and the text goes right before the brace, after a new
		// line break.
		if (indent.isBlank())
			insertAt = start;
		else {
			indent = "";
			insertAt = close;
		}
		// Normalizes line breaks and re-indents every inner line. With a two-space indent,
		// rendered "display d {\n}" becomes "  \tdisplay d {", newline, "  \t}", newline, followed
		// by the original "  }".
		final var inserted = (insertAt != start ? newline : "") + indent + "\t" + rendered
				.replace("\r\n", "\n").replace("\n", newline + indent + "\t")
				+ newline;
		return source.substring(0, insertAt) + inserted + source.substring(insertAt);
	}

	/// Renders a fresh display declaration from structured drafts and freeform body source.
	public static String renderDisplay(final DisplayDraft draft, final IParser parser) {
		return draft.header() + " {" + renderBody(
				draft.layers(), draft.trailingSource(), parser) + "}";
	}

	/// Parses a display body supplied without its surrounding declaration.
	public static Body parseBody(final String bodySource, final IParser parser) {
		// bodyEnd is the end of the supplied text inside the wrapped source, just before the
		// newline that SUFFIX adds, so trailingSource holds exactly the caller's trailing text.
		final var wrapped = wrap(bodySource, parser);
		return readBody(wrapped.text(), wrapped.display(),
				PREFIX.length() + bodySource.length());
	}

	/// Parses a single layer declaration into its structured and raw forms.
	public static LayerDraft parseLayer(final String source, final String id, final IParser parser) {
		final var wrapped = wrap(source, parser);
		final var statements = wrapped.display().getBlock().getStatements();
		if (statements.size() != 1)
			throw new IllegalArgumentException("Enter exactly one layer declaration.");
		// The returned draft keeps the unwrapped source. Example: "species ant;" yields a SPECIES
		// layer; zero statements or two statements throw.
		return readLayer(statements.getFirst(), source, id);
	}

	private static Wrapped wrap(final String source, final IParser parser) {
		final var wrapped = PREFIX + source + SUFFIX;
		for (final var iterator = parse(wrapped, parser).eAllContents(); iterator.hasNext();)
			if (iterator.next() instanceof S_Display display) {
				// Rejects fragments whose braces would close the dummy display early or leave it
				// open, so the parsed body spans exactly the supplied text.
				if (open(display.getBlock()) + 1 != PREFIX.length()
						|| close(display.getBlock()) != PREFIX.length() + source.length() + 1)
					throw new IllegalArgumentException("Layer source must stay inside the display body.");
				return new Wrapped(wrapped, display, PREFIX.length());
			}
		throw new IllegalArgumentException("Cannot parse display body.");
	}

	private static Body readBody(final String source, final S_Display display) {
		// For a display in the full source, the body ends at the display's own closing brace.
		return readBody(source, display, close(display.getBlock()));
	}

	private static Body readBody(final String source, final S_Display display, final int bodyEnd) {
		final List<LayerDraft> layers = new ArrayList<>();
		// Attach each comment line to its statement so render patches keep comments with their layer.
		int start = open(display.getBlock()) + 1;
		final var statements = display.getBlock().getStatements();
		for (int i = 0; i < statements.size(); i++) {
			final var statement = statements.get(i);
			int end = node(statement).getEndOffset();
			final int next = i + 1 < statements.size()
					? node(statements.get(i + 1)).getOffset() : bodyEnd;
			// Scans the hidden leaves right after the statement. A non-blank one, such as a
			// same-line comment, extends the layer to its end, capped at the next statement. The
			// first leaf holding a line break, or any visible leaf, stops the scan, so "species a;
			// // x" keeps the comment with layer a.
			for (final var leaf : node(display).getLeafNodes()) {
				if (leaf.getOffset() < end) continue;
				if (leaf.getOffset() >= next || !leaf.isHidden()) break;
				final var stops = leaf.getText().contains("\n") || leaf.getText().contains("\r");
				if (!leaf.getText().isBlank()) end = Math.min(next, leaf.getEndOffset());
				if (stops) break;
			}
			// Every read draws fresh random ids, so ids match only between drafts that come from
			// the same read.
			layers.add(readLayer(statement, source.substring(start, end), UUID.randomUUID().toString()));
			start = end;
		}
		// Whatever follows the last layer up to bodyEnd becomes trailingSource. With no
		// statements, that is the whole body.
		return new Body(layers, source.substring(start, bodyEnd));
	}

	private static LayerDraft readLayer(
			final Statement statement, final String source, final String id) {
		final var kind = switch (statement.getKey()) {
			case "agents" -> LayerKind.AGENTS;
			case "species" -> LayerKind.SPECIES;
			case "grid" -> LayerKind.GRID;
			case "image" -> LayerKind.IMAGE;
			case "mesh" -> LayerKind.MESH;
			case "graphics" -> LayerKind.GRAPHICS;
			case "overlay" -> LayerKind.OVERLAY;
			case "light" -> LayerKind.LIGHT;
			case "camera" -> LayerKind.CAMERA;
			case "rotation" -> LayerKind.ROTATION;
			default -> LayerKind.RAW;
		};
		// A graphics layer holding a single draw of a string literal is a text layer.
		if ("graphics".equals(statement.getKey()) && statement.getBlock() != null
				&& statement.getBlock().getStatements().size() == 1) {
			// Example: graphics g { draw "hi" color: c; } becomes a TEXT layer with expression
			// "hi", the draw's facets as text facets, and the inline g added first as a name
			// facet.
			final var draw = statement.getBlock().getStatements().getFirst();
			if ("draw".equals(draw.getKey()) && draw.getBlock() == null
					&& draw.getExpr() instanceof StringLiteral) try {
				final var facets = readFacets(statement, null);
				if (statement.getExpr() != null)
					facets.addFirst(new SpeciesDraft.Facet("name", expression(statement)));
				return new LayerDraft(id, LayerKind.TEXT, expression(draw),
						facets, readFacets(draw, null), source);
			} catch (final IllegalArgumentException ignored) {
				// Declarations that cannot be read structurally stay raw.
				return raw(id, source);
			}
		}
		// Only non-raw kinds are read structurally, and a block is accepted only for kinds whose
		// hasBody is true. Other declarations with a block fall through to raw.
		if (kind != LayerKind.RAW && (statement.getBlock() == null || kind.hasBody())) try {
			// Keep the displayed expression separate from every facet; its key differs by layer kind.
			final var expression = expression(statement);
			final var facets = readFacets(statement, kind.expressionFacet());
			// Without an inline expression the expression facet is used; having both stays raw.
			var displayed = expression;
			// With no inline expression, the expression facet's value is displayed; for example a
			// facet value f gives displayed f. If both an inline expression and that facet exist,
			// the layer becomes raw.
			if (displayed.isEmpty()) displayed = value(statement, kind.expressionFacet());
			else if (facet(statement, kind.expressionFacet()) != null) return raw(id, source);
			String body = "";
			if (statement.getBlock() != null) {
				// open and close return absolute offsets in the root text, so the body is cut from
				// the root node's full text.
				body = node(statement.getBlock()).getRootNode().getText()
						.substring(open(statement.getBlock()) + 1, close(statement.getBlock()));
			}
			return new LayerDraft(id, kind, displayed, facets, List.of(), source, body);
		} catch (final IllegalArgumentException ignored) {
			// Declarations that cannot be read structurally stay raw.
			return raw(id, source);
		}
		return raw(id, source);
	}

	private static LayerDraft raw(final String id, final String source) {
		// A raw layer keeps its source verbatim and has no expression or facets, so renderLayer
		// returns it unchanged.
		return new LayerDraft(id, LayerKind.RAW, "", List.of(), List.of(), source);
	}

	/// @param trailingSource freeform content following the final layer
	public static String renderBody(
			final List<LayerDraft> layers, final String trailingSource, final IParser parser) {
		final var body = new StringBuilder();
		// The whole body uses CRLF if the trailing text or any layer source already contains it.
		final var newline = trailingSource.contains("\r\n")
				|| layers.stream().anyMatch(layer -> layer.source().contains("\r\n"))
				? "\r\n" : "\n";
		boolean endsWithLineComment = false;
		for (final var layer : layers) {
			// A generated layer starts on a new tabbed line. After a layer that ends in a line
			// comment, a newline is added unless the next text already begins with one; otherwise
			// the next layer would be commented out.
			final var rendered = renderLayer(layer, parser);
			// Generated layers belong on a tabbed line; existing source keeps its formatting.
			if (layer.source().isEmpty()) body.append(newline).append('\t');
			else if (endsWithLineComment && !leadingNewline(rendered)) body.append(newline);
			body.append(rendered);
			endsWithLineComment = lineCommentAtEnd(rendered, parser);
		}
		// The same guard applies before the trailing text.
		if (endsWithLineComment && !trailingSource.isEmpty() && !leadingNewline(trailingSource))
			body.append(newline);
		body.append(trailingSource);
		// A trailing line comment must not swallow the closing brace.
		if (lineCommentAtEnd(body.toString(), parser)) body.append(newline);
		return body.toString();
	}

	/**
	 * Returns true when a line break appears before any non-whitespace character. " \n x" gives
	 * true; " x\n" and the empty string give false.
	 */
	private static boolean leadingNewline(final String text) {
		for (int i = 0; i < text.length(); i++) {
			final var character = text.charAt(i);
			if (character == '\r' || character == '\n') return true;
			if (!Character.isWhitespace(character)) return false;
		}
		return false;
	}

	private static boolean lineCommentAtEnd(final String rendered, final IParser parser) {
		// Text that is empty or already ends in a line break cannot leave a comment open.
		if (rendered.isEmpty() || rendered.endsWith("\n") || rendered.endsWith("\r")) return false;
		// Calls parser.parse directly rather than parse, so syntax errors in the wrapped text do
		// not throw here.
		final var result = parser.parse(new StringReader(PREFIX + rendered + SUFFIX));
		final int bodyEnd = PREFIX.length() + rendered.length();
		// Checks the first leaf that starts inside the rendered text and reaches its end. For
		// "species a; // x" that leaf is the comment, giving true; for "species a;" it is the ";"
		// token, giving false.
		for (final var leaf : result.getRootNode().getLeafNodes()) if (leaf.getOffset() < bodyEnd
				&& leaf.getEndOffset() >= bodyEnd)
			return leaf.isHidden() && leaf.getText().startsWith("//");
		return false;
	}

	/// Preserves an existing layer when useful and generates a minimal layer otherwise.
	public static String renderLayer(final LayerDraft layer, final IParser parser) {
		if (layer.kind() == LayerKind.RAW) return layer.source();
		if (layer.source().isEmpty()) return generated(layer);
		// Reparses the layer's own source so patches can target its nodes. Patch offsets are in
		// wrapped coordinates and are shifted back by bodyStart when applied.
		final var wrapped = wrap(layer.source(), parser);
		final var statements = wrapped.display().getBlock().getStatements();
		if (statements.size() != 1)
			throw new IllegalArgumentException("A layer source must contain one declaration.");
		final var statement = statements.getFirst();
		final var old = readLayer(statement, layer.source(), layer.id());
		if (old.kind() != layer.kind())
			throw new IllegalArgumentException("An existing layer's kind cannot be changed.");
		// An unchanged layer returns its source exactly, keeping its formatting and comments.
		if (layer.equals(old)) return layer.source();
		final List<Patch> patches = new ArrayList<>();
		if (layer.kind() == LayerKind.TEXT) {
			// readLayer only gives TEXT to a graphics block holding a single draw, so getFirst is
			// that draw.
			final var draw = statement.getBlock().getStatements().getFirst();
			if (!layer.expression().equals(old.expression()))
				replace(patches, node(draw.getExpr()), layer.expression());
			patchFacets(patches, draw, old.textFacets(), layer.textFacets());
			// Text facets live on the draw statement, the remaining facets on the graphics header.
			patchLayerHeader(patches, statement, old.facets(), layer.facets(), "name");
		} else {
			if (!layer.expression().equals(old.expression()))
				patchExpression(patches, statement, layer.kind().expressionFacet(), layer.expression());
			patchFacets(patches, statement, old.facets(), layer.facets());
			// When a block exists, its interior is replaced. Otherwise the statement's last
			// character is replaced by a new block holding the body.
			if (!layer.body().equals(old.body())) if (statement.getBlock() != null) {
				final int open = open(statement.getBlock()) + 1;
				patches.add(new Patch(open, close(statement.getBlock()) - open, layer.body()));
			} else {
				final int end = node(statement).getEndOffset() - 1;
				patches.add(new Patch(end, 1, " {" + layer.body() + "\n}"));
			}
		}
		return apply(layer.source(), patches, wrapped.bodyStart());
	}

	private static void patchLayerHeader(
			final List<Patch> patches, final Statement statement,
			final List<SpeciesDraft.Facet> oldFacets, final List<SpeciesDraft.Facet> newFacets,
			final String nameKey) {
		final var oldName = DisplayDraft.find(oldFacets, nameKey);
		final var newName = DisplayDraft.find(newFacets, nameKey);
		// With an inline expression, the name is that expression rather than a facet.
		if (statement.getExpr() != null) {
			if (!Objects.equals(oldName, newName))
				patchExpression(patches, statement, nameKey,
						newName == null ? "" : newName);
			patchFacets(patches, statement,
					oldFacets.stream().filter(facet -> !facet.name().equals(nameKey)).toList(),
					newFacets.stream().filter(facet -> !facet.name().equals(nameKey)).toList());
		} else {
			patchFacets(patches, statement, oldFacets, newFacets);
		}
	}

	private static void patchExpression(
			final List<Patch> patches, final Statement statement, final String facet,
			final String expression) {
		// A facet with the given key takes priority: a blank expression removes the whole facet,
		// otherwise its expression is replaced. Next, an inline expression is removed or replaced.
		// With neither, a non-blank expression is inserted after the keyword, and a blank one
		// changes nothing.
		final var named = facet(statement, facet);
		if (named != null) if (expression.isBlank()) remove(patches, node(named));
		else replace(patches, node(named.getExpr()), expression);
		else if (statement.getExpr() != null) if (expression.isBlank())
			remove(patches, node(statement.getExpr()));
		else replace(patches, node(statement.getExpr()), expression);
		else if (!expression.isBlank()) {
			final var key = NodeModelUtils.findNodesForFeature(statement,
					GamlPackage.Literals.FACETS_AND_BLOCK__KEY).getFirst();
			patches.add(new Patch(key.getEndOffset(), 0, " " + expression));
		}
	}

	private static String generated(final LayerDraft layer) {
		// A generated layer is its keyword, then the expression (except for TEXT), then the
		// facets. TEXT adds an inline draw block. GRAPHICS, OVERLAY or any non-empty body get a
		// brace block; all others end with a semicolon.
		final var result = new StringBuilder(layer.kind().keyword());
		if (layer.kind() != LayerKind.TEXT && !layer.expression().isBlank())
			result.append(' ').append(layer.expression());
		DisplayDraft.appendFacets(result, layer.facets());
		if (layer.kind() == LayerKind.TEXT) {
			result.append(" { draw ").append(layer.expression());
			DisplayDraft.appendFacets(result, layer.textFacets());
			result.append("; }");
		} else if (layer.kind() == LayerKind.GRAPHICS || layer.kind() == LayerKind.OVERLAY
				|| !layer.body().isEmpty()) result.append(" {").append(layer.body()).append("\n}");
		else result.append(';');
		return result.toString();
	}

	private static List<SpeciesDraft.Facet> readFacets(
			final FacetsAndBlock element, final String excluded) {
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final var facet : element.getFacets()) {
			// excluded may be null. key never returns null, so a null excluded skips nothing.
			if (key(facet).equals(excluded)) continue;
			// A facet holding a block, or lacking an expression, throws. readLayer turns that into
			// a raw layer, while the constructor lets it propagate.
			if (facet.getBlock() != null || facet.getExpr() == null)
				throw new IllegalArgumentException("This declaration contains a non-expression facet: " + key(facet));
			facets.add(new SpeciesDraft.Facet(key(facet), tokens(node(facet.getExpr()))));
		}
		return facets;
	}

	private static String expression(final Statement statement) {
		return statement.getExpr() == null ? "" : tokens(node(statement.getExpr()));
	}

	private static String value(final FacetsAndBlock element, final String facet) {
		final var found = facet(element, facet);
		// Returns the empty string when the facet is absent, so callers test isEmpty rather than
		// null.
		return found == null ? "" : tokens(node(found.getExpr()));
	}

	private static Facet facet(final FacetsAndBlock element, final String key) {
		// When a key repeats, the first facet wins.
		for (final var facet : element.getFacets()) if (key(facet).equals(key)) return facet;
		return null;
	}

	/**
	 * Keys are compared without their colon, so "type:" and "type" match.
	 */
	private static String key(final Facet facet) { return facet.getKey().replace(":", "").trim(); }

	private static INode nameNode(final S_Display display) {
		return NodeModelUtils.findNodesForFeature(display, GamlPackage.Literals.GAML_DEFINITION__NAME)
				.getFirst();
	}

	private static void patchFacets(
			final List<Patch> patches, final FacetsAndBlock element,
			final List<SpeciesDraft.Facet> before, final List<SpeciesDraft.Facet> after) {
		final var insert = new StringBuilder();
		for (final var facet : after) {
			final var old = DisplayDraft.find(before, facet.name());
			// New facets are collected for a single insertion. Changed ones get their existing
			// expression replaced in place; facets absent from before are looked up in element by
			// name.
			if (old == null) insert.append(' ').append(facet.name()).append(": ").append(facet.value());
			else if (!old.equals(facet.value()))
				replace(patches, node(facet(element, facet.name()).getExpr()), facet.value());
		}
		// Facets dropped from after lose their whole node, both key and value.
		for (final var facet : before)
			if (DisplayDraft.find(after, facet.name()) == null)
				remove(patches, node(facet(element, facet.name())));
		// All new facets are inserted together at headerEnd, in the order they appear in after.
		if (!insert.isEmpty()) patches.add(new Patch(headerEnd(element), 0, insert.toString()));
	}

	/// Inserts before comments or punctuation after the owner's final header token.
	private static int headerEnd(final FacetsAndBlock element) {
		final int boundary = element.getBlock() == null ? node(element).getEndOffset()
				: open(element.getBlock());
		int end = node(element).getOffset();
		for (final var leaf : node(element).getLeafNodes()) {
			if (leaf.getOffset() >= boundary) return end;
			// Example: for "species ant; // note" the insertion point is right after ant, before
			// the semicolon and the comment. With a block, it is after the last visible token
			// before the opening brace.
			if (!leaf.isHidden() && !";".equals(leaf.getText())) end = leaf.getEndOffset();
		}
		return end;
	}

	private static void replace(final List<Patch> patches, final INode node, final String text) {
		boolean first = true;
		// Comments inside the node are kept; every other leaf is replaced.
		for (final var leaf : node.getLeafNodes())
			if ((!leaf.isHidden() || leaf.getText().isBlank())
					&& leaf.getOffset() >= node.getOffset()
					&& leaf.getEndOffset() <= node.getEndOffset()) {
				patches.add(new Patch(leaf.getOffset(), leaf.getLength(), first ? text : ""));
				first = false;
			}
	}

	private static void remove(final List<Patch> patches, final INode node) { replace(patches, node, ""); }

	/// Applies original-offset patches from the document end backward.
	private static String apply(final String source, final List<Patch> patches, final int indexBase) {
		// Reverses the list, then stably sorts it by descending offset, so patches at the same
		// offset are applied last-added first and appear in the result in the order they were
		// added. Working from the end keeps earlier offsets valid. Both steps reorder the caller's
		// list.
		Collections.reverse(patches);
		// Same-offset insertions keep traversal order.
		patches.sort(Comparator.comparingInt(Patch::offset).reversed());
		final var result = new StringBuilder(source);
		// Subtracting indexBase converts wrapped-text offsets to positions in source; it is 0 for
		// full-document patches.
		for (final var patch : patches)
			result.replace(patch.offset() - indexBase, patch.offset() - indexBase + patch.length(),
					patch.text());
		return result.toString();
	}

	private static String tokens(final INode node) {
		// One space prevents retained comments from gluing two expression tokens together.
		final var result = new StringBuilder();
		for (final var leaf : node.getLeafNodes())
			result.append(leaf.isHidden() && !leaf.getText().isBlank() ? " " : leaf.getText());
		return result.toString().trim();
	}

	private static int open(final Block block) {
		// Takes the first visible opening brace, which is the block's own.
		for (final var leaf : node(block).getLeafNodes())
			if (!leaf.isHidden() && "{".equals(leaf.getText())) return leaf.getOffset();
		throw new IllegalArgumentException("Missing opening brace.");
	}

	private static int close(final Block block) {
		int result = -1;
		// Keeps the last visible closing brace, because braces of nested blocks come earlier among
		// the leaves.
		for (final var leaf : node(block).getLeafNodes())
			if (!leaf.isHidden() && "}".equals(leaf.getText())) result = leaf.getOffset();
		// A missing brace throws IllegalArgumentException, which readLayer's catch blocks turn
		// into a raw layer.
		if (result < 0) throw new IllegalArgumentException("Missing closing brace.");
		return result;
	}

	private static INode node(final EObject object) { return NodeModelUtils.findActualNodeFor(object); }

	private static EObject parse(final String text, final IParser parser) {
		final var result = parser.parse(new StringReader(text));
		if (result.hasSyntaxErrors()) {
			// Only the first syntax error is reported, along with its start line.
			final var error = result.getSyntaxErrors().iterator().next();
			throw new IllegalArgumentException("GAML syntax error on line " + error.getStartLine()
					+ ": " + error.getSyntaxErrorMessage().getMessage());
		}
		return result.getRootASTElement();
	}

	private static <T extends EObject> T containing(
			final EObject root, final int offset, final Class<T> type) {
		// Keeps the matching object with the strictly shortest node, so the innermost match wins
		// and ties go to the first found. The end is exclusive, and eAllContents does not include
		// root itself.
		T best = null;
		int length = Integer.MAX_VALUE;
		for (final var iterator = root.eAllContents(); iterator.hasNext();) {
			final var object = iterator.next();
			final var node = node(object);
			if (type.isInstance(object) && node != null
					&& offset >= node.getOffset() && offset < node.getEndOffset()
					&& node.getLength() < length) {
				best = type.cast(object);
				length = node.getLength();
			}
		}
		return best;
	}
}
