/*
 * Edits one recognized display layer as an SWT form: identity expression, known and existing
 * facets, optional text-draw facets and an optional GAML body. Every widget edit updates the
 * `facets`, `textFacets` or `body` fields and calls `changed()`, which rebuilds a draft with
 * `readDraft()`, runs local checks, refreshes the read-only preview and reports to the host.
 * `validateNow()` adds a compile of the layer inside a context source and then the caller's
 * validator. Only compile problems whose messages were not already produced by the original layer
 * are reported. `accept()` stores the draft that `getResult()` later returns.
 */
package gaml.compiler.ui.wizards.display;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.action.ActionVerifier;
import gaml.compiler.ui.wizards.action.EmbeddedActionBody;
import gaml.compiler.ui.wizards.experiment.ExperimentDraft;
import gaml.compiler.ui.wizards.species.BooleanFacetField;
import gaml.compiler.ui.wizards.species.DeclarationWizard;
import gaml.compiler.ui.wizards.species.SpeciesDraft;
import gaml.compiler.ui.wizards.species.SpeciesWizard;
import gaml.compiler.ui.wizards.species.WizardWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.parser.IParser;

/** Schema-driven editor for a recognized display layer and its body. */
public class LayerWizard extends DeclarationWizard<LayerDraft> {
	/**
	 * Key under which each control stores its field identifier, such as "Expression", "Body",
	 * "Preview", "facet:<name>" or "draw:<name>".
	 */
	public static final String FIELD = "layer.field";

	/**
	 * `readDraft()` returns this very instance when nothing differs, so `accept()` can detect an
	 * untouched layer by identity.
	 */
	private final LayerDraft original;
	private final Function<LayerDraft, String> validator;
	private final Supplier<List<String>> species;
	private final Supplier<List<String>> grids;
	private final Function<String, List<String>> aspects;
	private final Function<LayerDraft, ActionBodyContext> context;
	private List<SpeciesDraft.Facet> facets;
	private List<SpeciesDraft.Facet> textFacets;
	private Combo expression;
	private StyledText preview;
	/**
	 * Current body text, replaced by the body editor's modify listener.
	 */
	private String body;
	private SpeciesWizard.FormHost host;
	/**
	 * Set only by a successful `accept()`; it is reset to null at the start of each attempt and by
	 * `clearResult()`.
	 */
	private LayerDraft result;
	/**
	 * Stays false until the preview and host exist, so `changed()` does nothing while the form is
	 * still being built.
	 */
	private boolean ready;
	/**
	 * Messages of compile problems already present in the original layer, computed on the first
	 * `validateNow()` and reused afterwards.
	 */
	private Set<String> baseline;

	/**
	 * RAW layers are rejected. Null suggestion sources become empty lists, while a null `context`
	 * makes `context(LayerDraft)` wrap the layer in a synthetic model.
	 */
	public LayerWizard(Shell shell, LayerDraft original, Function<LayerDraft, String> validator,
			Supplier<List<String>> species, Supplier<List<String>> grids,
			Function<LayerDraft, ActionBodyContext> context, Function<String, List<String>> aspects) {
		super(shell);
		this.original = Objects.requireNonNull(original);
		if (original.kind() == LayerKind.RAW)
			throw new IllegalArgumentException("Unsupported layers are source-preserved, not editable here.");
		this.validator = Objects.requireNonNull(validator);
		this.species = species == null ? List::of : species;
		this.grids = grids == null ? List::of : grids;
		this.aspects = aspects == null ? name -> List.of() : aspects;
		this.context = context;
		facets = original.facets();
		textFacets = original.textFacets();
		body = original.body();
	}

	@Override
	protected String dialogTitle() {
		return original.kind().title() + " Layer Editor";
	}

	protected IParser parser() {
		return Parser.INSTANCE;
	}

	/** Lazily initialized GAML parser shared by all layer wizards. */
	private static class Parser {
		static final IParser INSTANCE = GamlStandaloneSetup.doSetup().getInstance(IParser.class);
	}

	@Override
	public Composite createForm(Composite parent, SpeciesWizard.FormHost host) {
		this.host = Objects.requireNonNull(host);
		host.setTitle(dialogTitle());
		host.setMessage("Configure this layer. Validate checks its display context without applying changes.");
		Composite root = WizardWidgets.composite(parent, 1);
		LayerKind kind = original.kind();
		// Image layers get a third column for the Browse button.
		Composite identity = WizardWidgets.row(root, kind == LayerKind.IMAGE ? 3 : 2, "Identity");
		String label = switch (kind) {
			case GRID, SPECIES -> "Species";
			case TEXT -> "Text";
			case IMAGE -> "Image";
			case MESH -> "Source";
			case ROTATION -> "Angle";
			default -> "Name";
		};
		expression = WizardWidgets.choiceField(identity, label, original.expression(),
				kind == LayerKind.GRID ? grids.get()
						: kind == LayerKind.SPECIES ? species.get() : List.of(),
				true, "GAML expression; suggestions do not constrain the value.", FIELD, "Expression", 280);
		expression.addModifyListener(e -> changed());
		if (kind == LayerKind.IMAGE) {
			WizardWidgets.button(identity, "Browse...", "Choose an image file.")
					.addListener(SWT.Selection, e -> {
						String file = browseImage();
						// The chosen path is quoted with `ExperimentDraft.quote` before it becomes
						// the expression text; a cancelled dialog returns null and leaves the
						// expression unchanged.
						if (file != null)
							expression.setText(ExperimentDraft.quote(file));
					});
		}
		ScrolledComposite scroll = new ScrolledComposite(root, SWT.H_SCROLL | SWT.V_SCROLL);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		GridData scrollData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrollData.heightHint = 270;
		scrollData.widthHint = 650;
		scroll.setLayoutData(scrollData);
		Composite content = WizardWidgets.composite(scroll, 1);
		scroll.setContent(content);
		// The layer's expression facet is skipped here because the Identity row already edits it.
		facetFields(content, kind.compilerKeyword(), kind.expressionFacet(), false);
		if (kind == LayerKind.TEXT)
			facetFields(content, "draw", "geometry", true);
		if (kind.hasBody()) {
			WizardWidgets.label(content, "Body", "GAML block contents only. Existing drawing code/comments are preserved.");
			Control editor = createBodyEditor(content, body, value -> { body = value; changed(); });
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.heightHint = 150;
			editor.setLayoutData(data);
			editor.setData(FIELD, "Body");
		}
		scroll.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// On resize the minimum size is recomputed for the current client width, so the content
		// lays out at the visible width.
		scroll.addListener(SWT.Resize,
				event -> scroll.setMinSize(content.computeSize(scroll.getClientArea().width, SWT.DEFAULT)));
		WizardWidgets.label(root, "Generated GAML", "Read-only source preview.");
		preview = new StyledText(root, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		preview.setFont(JFaceResources.getTextFont());
		GridData previewData = new GridData(SWT.FILL, SWT.FILL, true, false);
		previewData.heightHint = 90;
		preview.setLayoutData(previewData);
		preview.setData(FIELD, "Preview");
		// Setting the flag and calling `changed()` fills the preview and the initial error state
		// once every widget exists.
		ready = true;
		changed();
		return root;
	}

	/**
	 * Builds one row per facet definition from `DisplayFacet.of`. Existing facets with no
	 * definition are appended as plain expressions so their values still appear and stay editable.
	 * Flag facets get a boolean field, other facets get a combo, and rgb or color types also get a
	 * color button.
	 */
	private void facetFields(Composite parent, String layerKeyword, String expressionFacet, boolean drawFacet) {
		List<DisplayFacet> definitions = new ArrayList<>(DisplayFacet.of(layerKeyword));
		List<SpeciesDraft.Facet> active = drawFacet ? textFacets : facets;
		for (SpeciesDraft.Facet facet : active)
			if (definitions.stream().noneMatch(d -> d.name().equals(facet.name())))
				definitions.add(new DisplayFacet(facet.name(), "expression", false, false,
						"Existing facet retained verbatim."));
		definitions.stream().filter(d -> !d.name().equals(expressionFacet)).forEach(definition -> {
			boolean color = definition.type().contains("rgb") || definition.type().contains("color");
			Composite row = WizardWidgets.row(parent, color ? 3 : 2, "Facet");
			String field = (drawFacet ? "draw:" : "facet:") + definition.name();
			String current = DisplayDraft.find(active, definition.name());
			Consumer<String> update = value -> {
				// Reads the field at edit time rather than the captured `active` list, because
				// edits in other rows have since replaced that field.
				List<SpeciesDraft.Facet> previous = drawFacet ? textFacets : facets;
				List<SpeciesDraft.Facet> replacement = ExperimentDraft.withFacet(previous, active,
						definition.name(), value);
				if (drawFacet)
					textFacets = replacement;
				else
					facets = replacement;
				changed();
			};
			if (definition.flag()) {
				new BooleanFacetField(row, definition.name(), current, () -> definition.defaultValue(layerKeyword,
						drawFacet ? textFacets : facets), definition.required(), definition.documentation(), FIELD, field, update);
				return;
			}
			List<String> choices = suggestions(definition.name());
			Combo combo = WizardWidgets.choiceField(row, definition.name() + (definition.required() ? " *" : ""),
					current == null ? "" : current, choices, true,
					definition.documentation() + " (" + definition.type() + ")", FIELD, field, 260);
			// Suggestions are reloaded on each click because aspect choices depend on the species
			// typed in the expression. The typed text is put back after `setItems`.
			combo.addListener(SWT.MouseDown, event -> {
				String typed = combo.getText();
				List<String> refreshed = suggestions(definition.name());
				if (!List.of(combo.getItems()).equals(refreshed)) {
					// Marks the combo so the modify listener ignores the text changes caused by
					// reloading items.
					combo.setData("refreshing", Boolean.TRUE);
					combo.setItems(refreshed.toArray(String[]::new));
					combo.setText(typed);
					combo.setData("refreshing", null);
				}
			});
			combo.addModifyListener(e -> {
				if (!Boolean.TRUE.equals(combo.getData("refreshing")))
					update.accept(combo.getText().isBlank() ? null : combo.getText());
			});
			if (color) {
				WizardWidgets.button(row, "Choose color...", "Choose a literal color; Cancel preserves the expression.")
						.addListener(SWT.Selection, e -> {
							String value = chooseColor(combo.getText());
							if (value != null)
								combo.setText(value);
						});
			}
		});
	}

	/**
	 * Species layers suggest aspects of the species named in the expression, and agents layers
	 * suggest species for `value`; any other facet gets no suggestions.
	 */
	private List<String> suggestions(String facet) {
		if ("aspect".equals(facet) && original.kind() == LayerKind.SPECIES)
			return aspects.apply(expression.getText());
		if ("value".equals(facet) && original.kind() == LayerKind.AGENTS)
			return species.get();
		return List.of();
	}

	/**
	 * Uses the embedded editor when `createEmbeddedEditor` returns one, and otherwise falls back
	 * to a plain styled text field.
	 */
	protected Control createBodyEditor(Composite parent, String body, Consumer<String> changed) {
		EmbeddedActionBody embedded = createEmbeddedEditor(parent, bodyContext(readDraft()), body);
		if (embedded != null) {
			embedded.control().addListener(SWT.Modify, e -> changed.accept(embedded.text()));
			return embedded.control();
		}
		StyledText text = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		text.setText(body);
		text.addModifyListener(e -> changed.accept(text.getText()));
		return text;
	}

	private ActionBodyContext bodyContext(LayerDraft draft) {
		String token = "/*layer_body_" + UUID.randomUUID() + "*/";
		ActionBodyContext contextual = Objects.requireNonNull(context(new LayerDraft(draft.id(),
				draft.kind(), draft.expression(), draft.facets(), draft.textFacets(), draft.source(), token)),
				"Cannot build the layer editor context.");
		String source = contextual.text("");
		int start = source.indexOf(token);
		// A missing or repeated marker would leave the split point unclear, so both cases throw.
		if (start < 0 || source.indexOf(token, start + token.length()) >= 0)
			throw new IllegalStateException("The layer context must contain the candidate body exactly once.");
		return new ActionBodyContext(contextual.uri(), source.substring(0, start),
				source.substring(start + token.length()));
	}

	protected EmbeddedActionBody createEmbeddedEditor(Composite parent, ActionBodyContext context, String body) {
		return EmbeddedActionBody.create(parent, context, body);
	}

	protected String browseImage() {
		FileDialog dialog = new FileDialog(expression.getShell(), SWT.OPEN);
		dialog.setText("Choose image");
		dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.tif;*.tiff;*.bmp", "*" });
		return dialog.open();
	}

	protected String chooseColor(String current) {
		RGB value = new ColorDialog(expression.getShell()).open();
		// A picked color becomes a GAML literal; for example, red 255, green 0 and blue 0 give
		// "rgb(255, 0, 0)". Cancel returns null, which keeps the current text.
		return value == null ? null : "rgb(" + value.red + ", " + value.green + ", " + value.blue + ")";
	}

	public LayerDraft readDraft() {
		// Before the form exists `expression` is null, so the draft gets an empty expression.
		LayerDraft next = new LayerDraft(original.id(), original.kind(), expression == null ? "" : expression.getText(),
				facets, textFacets, original.source(), body);
		return next.equals(original) ? original : next;
	}

	/**
	 * Returns the draft's own validation error first. Otherwise it renders the draft and parses it
	 * back, failing if the parsed kind differs, unless both kinds use the "graphics" keyword.
	 * Parser failures surface as the exception message.
	 */
	private String localError(LayerDraft draft) {
		String error = draft.validationError();
		if (error != null)
			return error;
		try {
			LayerDraft parsed = DisplaySource.parseLayer(DisplaySource.renderLayer(draft, parser()), draft.id(),
					parser());
			boolean sameGraphics = draft.kind().keyword().equals("graphics")
					&& parsed.kind().keyword().equals("graphics");
			if (parsed.kind() != draft.kind() && !sameGraphics)
				return "The declaration must remain a " + draft.kind().title() + " layer.";
			return null;
		} catch (IllegalArgumentException exception) {
			return exception.getMessage();
		}
	}

	private void changed() {
		if (!ready)
			return;
		LayerDraft draft = readDraft();
		String message = localError(draft);
		try {
			// A render failure replaces any local message, so the host shows why no preview could
			// be built.
			preview.setText(DisplaySource.renderLayer(draft, parser()));
		} catch (IllegalArgumentException exception) {
			preview.setText("Cannot generate GAML: " + exception.getMessage());
			message = exception.getMessage();
		}
		host.setErrorMessage(message);
		host.setComplete(message == null);
	}

	protected List<ActionVerifier.Problem> compile(ActionBodyContext context) {
		return ActionVerifier.verify(context, "");
	}

	/**
	 * Without a caller-supplied context, the rendered layer is placed inside a minimal model with
	 * a GUI experiment and an OpenGL display, so it can be compiled on its own.
	 */
	private ActionBodyContext context(LayerDraft draft) {
		if (context != null)
			return context.apply(draft);
		return new ActionBodyContext(
				URI.createURI("synthetic:/layer-wizard/.layer-wizard.gaml"),
				"model layer_wizard\nexperiment e type: gui { output { display d type: opengl {\n"
						+ DisplaySource.renderLayer(draft, parser()) + "\n} } }\n",
				"");
	}

	@Override
	public boolean validateNow() {
		LayerDraft draft = readDraft();
		// The message is held in a one-element array so the busy-indicator lambda can set it.
		String[] error = { localError(draft) };
		if (error[0] == null)
			BusyIndicator.showWhile(preview.getDisplay(), () -> {
				try {
					if (baseline == null) {
						baseline = new HashSet<>();
						// The baseline stays empty when the original has no source or fails local
						// checks.
						if (!original.source().isEmpty() && localError(original) == null)
							for (ActionVerifier.Problem problem : compile(
									Objects.requireNonNull(context(original))))
								baseline.add(problem.message());
					}
					for (ActionVerifier.Problem problem : compile(Objects.requireNonNull(context(draft))))
						if (!baseline.contains(problem.message())) {
							error[0] = problem.toString();
							return;
						}
				} catch (RuntimeException | LinkageError exception) {
					error[0] = "Cannot verify the layer: " + exception.getMessage();
				}
			});
		// The external validator runs only after the local and compile checks pass.
		if (error[0] == null)
			error[0] = validator.apply(draft);
		host.setErrorMessage(error[0]);
		// Completeness follows only the local checks, so a compile error is shown without
		// disabling completion.
		host.setComplete(localError(draft) == null);
		return error[0] == null;
	}

	@Override
	public boolean accept() {
		result = null;
		// An existing layer left unchanged and locally valid skips the compile and only runs the
		// external validator.
		if (!isCreationMode() && readDraft() == original && localError(original) == null) {
			String error = validator.apply(original);
			host.setErrorMessage(error);
			if (error != null)
				return false;
		} else if (!validateNow())
			return false;
		result = readDraft();
		return true;
	}

	@Override
	public LayerDraft getResult() {
		return result;
	}

	@Override
	protected void clearResult() {
		result = null;
	}
}
