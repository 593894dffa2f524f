/*
 * Edits one GAML display declaration in a dialog. A Settings tab writes display facets into the
 * facets list, and a Layers tab keeps an ordered, mutable copy of the layers, opening a
 * LayerWizard for each layer that can be edited. Every change rebuilds a DisplayDraft through
 * readDraft, renders it into the read-only preview and reports the first local error to the form
 * host. Validation compiles the display inside a supplied or synthetic model context and ignores
 * problem messages that compiling the unchanged original already produced (the baseline); only
 * then does it run the caller's validator. createForm must run before anything that touches
 * widgets or host, and the ready flag keeps changed inert until the form is built.
 */
package gaml.compiler.ui.wizards.display;

import gama.api.ui.layers.ICameraDefinition;
import gama.api.utils.prefs.GamaPreferences;
import gama.ui.editor.internal.EditorActivator;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtext.parser.IParser;

/**
 * Edits one display as a whole. Display attributes follow the shared facet definitions; every
 * layer remains in one ordered list and opens its own form.
 */
public class DisplayWizard extends DeclarationWizard<DisplayDraft> {

	/**
	 * Key passed to Control.setData so that each control carries a label; WizardWidgets receives
	 * it as well when it builds fields.
	 */
	public static final String FIELD = "display.field";

	/**
	 * readDraft returns this same instance while nothing has changed, and accept relies on that
	 * identity comparison.
	 */
	private final DisplayDraft original;
	/**
	 * Caller's check, returning an error message or null. validateNow runs it last, and accept
	 * runs it alone when the draft is unchanged.
	 */
	private final Function<DisplayDraft,String> validator;
	/**
	 * May be null, in which case standalone builds the verification context.
	 */
	private final Function<DisplayDraft,ActionBodyContext> context;
	private final Supplier<List<String>> species;
	private final Supplier<List<String>> grids;
	private final Function<String,List<String>> aspects;
	/**
	 * Working copy of the draft's layers, changed in place by the layer buttons; its indices
	 * always match the rows list.
	 */
	private final List<LayerDraft> layers;
	/**
	 * Replaced as a whole by setDisplayFacet instead of being mutated.
	 */
	private List<SpeciesDraft.Facet> facets;
	private SpeciesWizard.FormHost host;
	private Text name;
	private Combo renderer;
	private Button twoD;
	private Button threeD;
	private Composite threeDFields;
	private Composite settingsBody;
	private org.eclipse.swt.widgets.List rows;
	private Combo addKind;
	private StyledText preview;
	private Button duplicate;
	private Button remove;
	private Button up;
	private Button down;
	private Button edit;
	/**
	 * Set only by a successful accept and cleared by clearResult.
	 */
	private DisplayDraft result;
	private boolean ready, refreshing;
	/**
	 * Problem messages from compiling the original display, computed lazily; null until first
	 * requested.
	 */
	private Set<String> baseline;

	public DisplayWizard(final Shell parent, final DisplayDraft draft,
		final Function<DisplayDraft,String> validator,
		final Supplier<List<String>> species, final Supplier<List<String>> grids,
		final Function<DisplayDraft,ActionBodyContext> context) {
		// Delegates with null aspects, which the full constructor turns into a function that
		// returns an empty list.
		this(parent, draft, validator, species, grids, context, null);
	}

	public DisplayWizard(final Shell parent, final DisplayDraft draft,
		final Function<DisplayDraft,String> validator, final Supplier<List<String>> species,
		final Supplier<List<String>> grids,
		final Function<DisplayDraft,ActionBodyContext> context,
		final Function<String,List<String>> aspects) {
		super(parent);
		original = Objects.requireNonNull(draft);
		this.validator = Objects.requireNonNull(validator);
		this.context = context;
		// Null suppliers become empty ones, so later calls never need a null check.
		this.species = species == null ? List::of : species;
		this.grids = grids == null ? List::of : grids;
		this.aspects = aspects == null ? name -> List.of() : aspects;
		facets = draft.facets();
		layers = new ArrayList<>(draft.layers());
	}

	@Override
	protected String dialogTitle() {
		return "Display";
	}

	@Override
	public Composite createForm(final Composite parent, final SpeciesWizard.FormHost host) {
		// Stored for changed, updateDimension and validation messages, so every later UI method
		// depends on this call having run.
		this.host = Objects.requireNonNull(host);
		host.setTitle("Display settings");
		host.setMessage("Configure the display and its ordered layers. GAML is "
			+ "verified on Validate and acceptance.");
		final var root = WizardWidgets.composite(parent, 1);
		final var tabs = new TabFolder(root, SWT.NONE);
		final var tabLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabLayout.widthHint = 760;
		tabLayout.heightHint = 390;
		tabs.setLayoutData(tabLayout);
		field(tabs, "Tabs");
		final var settings = scroll(page(tabs, "Settings"));
		settingsBody = WizardWidgets.composite(settings, 1);
		settings.setContent(settingsBody);
		// Identity row, 7 columns wide: name, title, the 2D/3D radios with the renderer combo, and
		// the virtual flag.
		var grid = settingsRow(settingsBody, 7, "Settings row 1");
		grid.setData("wizard.section", "Identity");
		name = WizardWidgets.textField(grid, "Name", original.name(),
			"Plain display name; quoted labels are supported.", FIELD, "Name", 160);
		settingsExpression(grid, "title", "", List.of());
		final var dimension = WizardWidgets.composite(grid, 3);
		dimension.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		twoD = new Button(dimension, SWT.RADIO);
		twoD.setText("2D");
		field(twoD, "2D");
		threeD = new Button(dimension, SWT.RADIO);
		threeD.setText("3D");
		field(threeD, "3D");
		renderer = new Combo(dimension, SWT.DROP_DOWN);
		// The empty entry means the renderer facet is omitted, and the quoted entries are
		// alternative spellings. setText then shows the original value even when it is not in the
		// list.
		renderer.setItems("", "java2D", "opengl", "\"2d\"", "\"3d\"");
		renderer.setText(original.renderer());
		fill(renderer, "Renderer");
		renderer.setToolTipText(
			"Preserves an omitted or custom renderer exactly. Empty follows the live display preference.");
		twoD.setToolTipText("Use the 2D renderer. New displays start in 2D.");
		threeD.setToolTipText("Use the 3D renderer and show its controls.");
		// SWT fires Selection on both the radio being deselected and the one being selected, so
		// only the newly selected button acts.
		twoD.addListener(SWT.Selection, event -> {
			if (twoD.getSelection()) { selectDimension(false); }
		});
		threeD.addListener(SWT.Selection, event -> {
			if (threeD.getSelection()) { selectDimension(true); }
		});
		settingsFlag(grid, "virtual", false);

		grid = settingsRow(settingsBody, 8, "Settings row 2");
		settingsExpression(grid, "refresh", "true", List.of("true", "false"));
		settingsExpression(grid, "autosave", "false", List.of("false", "true"));
		// The initial antialias state follows the live preference rather than a fixed literal.
		settingsFlag(grid, "antialias", GamaPreferences.Displays.CORE_ANTIALIAS.getValue());
		settingsFlag(grid, "fullscreen", false);
		grid = settingsRow(settingsBody, 4, "Settings row 3");
		settingsBackground(grid);
		settingsExpression(grid, "toolbar", "true", List.of("true", "false"));
		// Holds the light, axes, keystone, camera and clipping rows; updateDimension shows it only
		// when the renderer resolves to 3D.
		threeDFields = settingsRow(settingsBody, 1, "3D settings");
		grid = settingsRow(threeDFields, 6, "Settings row 5");
		settingsFlag(grid, "light", true);
		settingsFlag(grid, "axes", true);
		settingsExpression(grid, "keystone", "", List.of());
		grid = settingsRow(threeDFields, 6, "Settings row 6");
		final var cameras = new ArrayList<String>();
		cameras.add("\"default\"");
		// Camera choices are GAML string literals: "default" followed by each preset name in
		// quotes.
		for (final var preset : ICameraDefinition.PRESETS) { cameras.add("\"" + preset + "\""); }
		settingsExpression(grid, "camera", "\"default\"", cameras);
		settingsExpression(grid, "z_near", "", List.of());
		settingsExpression(grid, "z_far", "", List.of());
		// Runs while ready is still false, so it sets the radio and visibility state without
		// asking the host to relayout.
		updateDimension();
		// Both the body and the scrolled container recompute the minimum scroll size whenever
		// either one is resized.
		settingsBody.addListener(SWT.Resize, event -> resizeScroll(settings, settingsBody));
		settings.addListener(SWT.Resize, event -> resizeScroll(settings, settingsBody));
		resizeScroll(settings, settingsBody);

		createLayers(page(tabs, "Layers"));

		WizardWidgets.label(root, "Generated GAML (read-only)", "Source preview only. Runtime rendering "
			+ "is not part of this editor.");
		preview = new StyledText(root, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		preview.setFont(JFaceResources.getTextFont());
		final var previewLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
		previewLayout.heightHint = 120;
		preview.setLayoutData(previewLayout);
		field(preview, "Preview");

		// Listeners are added only after the initial texts are set, so filling the fields does not
		// fire them.
		name.addModifyListener(event -> changed());
		renderer.addModifyListener(event -> { updateDimension(); changed(); });
		// ready is set before the first changed call, which fills the preview and the completion
		// state once.
		ready = true;
		changed();
		return root;
	}

	private void createLayers(final Composite parent) {
		final var row = WizardWidgets.composite(parent, 2);
		row.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rows = new org.eclipse.swt.widgets.List(row, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		rows.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		field(rows, "Layers");
		final var buttons = WizardWidgets.composite(row, 1);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// RAW is left out of the choices, so source-preserved layers can never be created from
		// this form.
		addKind = WizardWidgets.choiceField(buttons, "New layer kind", LayerKind.SPECIES.title(),
			Arrays.stream(LayerKind.values()).filter(kind -> kind != LayerKind.RAW)
				.map(LayerKind::title).toList(), false,
			"Charts, events and unknown declarations are preserved but cannot be created or edited here.",
			FIELD, "New layer kind", 130);
		button(buttons, "Add", () -> {
			// Finds the kind whose title matches the combo text; orElseThrow fails if the text
			// matches no title.
			final var added = openLayerWizard(LayerDraft.empty(Arrays.stream(LayerKind.values())
				.filter(kind -> kind.title().equals(addKind.getText())).findFirst()
				.orElseThrow()), true);
			// A null result means the layer dialog was cancelled, and the list is left untouched.
			if (added != null) { layers.add(added); refreshRows(layers.size() - 1); changed(); }
		});
		edit = button(buttons, "Edit", this::editLayer);
		duplicate = button(buttons, "Duplicate", () -> {
			final int selection = rows.getSelectionIndex();
			if (selection < 0) { return; }
			// The copy is inserted right after its source and becomes the selected row.
			layers.add(selection + 1, layers.get(selection).duplicate());
			refreshRows(selection + 1);
			changed();
		});
		remove = button(buttons, "Remove", () -> {
			final int selection = rows.getSelectionIndex();
			if (selection < 0) { return; }
			layers.remove(selection);
			// Keeps the selection at the same index, or at the new last row. For example, removing
			// index 2 of 3 selects index 1. Removing the only layer gives min(0, -1) = -1, so
			// nothing is selected.
			refreshRows(Math.min(selection, layers.size() - 1));
			changed();
		});
		up = button(buttons, "Move up", () -> move(-1));
		down = button(buttons, "Move down", () -> move(1));
		WizardWidgets.label(parent,
			"Charts, events and unknown declarations are source-preserved",
			"These rows can be moved, duplicated or removed, but their code is not edited by a layer form.");
		rows.addListener(SWT.Selection, event -> updateButtons());
		rows.addListener(SWT.DefaultSelection, event -> editLayer());
		// Selects the first layer, if there is one, and sets the initial enabled state of the
		// buttons.
		refreshRows(layers.isEmpty() ? -1 : 0);
	}

	/**
	 * Builds the display as it would look with a pending layer edit applied, for the layer
	 * dialog's validation and context. The display keeps the committed layers, since the layers
	 * list changes only after that dialog returns OK.
	 */
	private DisplayDraft candidateDisplay(final LayerDraft changed, final boolean append) {
		final var current = readDraft();
		final var next = new ArrayList<>(current.layers());
		if (append) { next.add(changed); } else {
			int match = -1;
			for (int index = 0; index < next.size(); index++) {
				// The loop keeps scanning, so if ids repeat, the last layer with that id is the
				// one replaced.
				if (next.get(index).id().equals(changed.id())) { match = index; }
			}
			// Fails when the edited layer's id no longer appears among the current layers.
			if (match < 0) { throw new IllegalArgumentException("The layer is no longer in this display."); }
			next.set(match, changed);
		}
		return new DisplayDraft(current.name(), current.renderer(), current.facets(), next,
			current.trailingSource());
	}

	/**
	 * The anonymous subclass sends parsing, compiling, embedded editing, colour picking and image
	 * browsing back to this wizard, so overrides here also reach the layer forms.
	 */
	protected LayerWizard createLayerWizard(final LayerDraft draft, final boolean creation) {
		final var wizard = new LayerWizard(name.getShell(), draft, candidate -> validator.apply(
			candidateDisplay(candidate, creation)), species, grids, candidate -> {
				final var candidateDisplay = candidateDisplay(candidate, creation);
				return context == null ? standalone(candidateDisplay, parser()) :
					context.apply(candidateDisplay);
			}, aspects) {
			@Override
			protected IParser parser() { return DisplayWizard.this.parser(); }
			@Override
			protected List<ActionVerifier.Problem> compile(final ActionBodyContext body) {
				// Layer-level compiles drop the same baseline messages that validateNow ignores,
				// so problems already in the original display do not block a layer edit.
				final var known = DisplayWizard.this.baseline();
				return DisplayWizard.this.compile(body).stream()
					.filter(problem -> !known.contains(problem.message())).toList();
			}
			@Override
			protected EmbeddedActionBody createEmbeddedEditor(final Composite parent,
				final ActionBodyContext context, final String body) {
				return DisplayWizard.this.createEmbeddedEditor(parent, context, body);
			}
			@Override
			protected String chooseColor(final String current) { return DisplayWizard.this.chooseColor(current); }
			@Override
			protected String browseImage() { return DisplayWizard.this.browseImage(); }
		};
		wizard.setCreationMode(creation);
		return wizard;
	}

	protected LayerDraft openLayerWizard(final LayerDraft draft, final boolean creation) {
		final var wizard = createLayerWizard(draft, creation);
		// Returns null unless the dialog closed with OK.
		return wizard.open() == Window.OK ? wizard.getResult() : null;
	}

	private void editLayer() {
		final int selection = rows.getSelectionIndex();
		// RAW layers cannot be edited, so a double-click on one does nothing, just as the disabled
		// Edit button does.
		if (selection < 0 || layers.get(selection).kind() == LayerKind.RAW) { return; }
		final var changed = openLayerWizard(layers.get(selection), false);
		if (changed != null) { layers.set(selection, changed); refreshRows(selection); changed(); }
	}

	private Composite settingsRow(final Composite parent, final int columns, final String title) {
		final var row = WizardWidgets.composite(parent, columns);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		field(row, title);
		return row;
	}

	private DisplayFacet displayFacet(final String name) {
		// Looks up the shared facet definition by name and fails with IllegalStateException if the
		// form asks for a facet that is not declared for displays.
		return DisplayFacet.of("display").stream().filter(facet -> facet.name().equals(name)).findFirst().orElseThrow(() ->
			new IllegalStateException("Display facet not declared: " + name));
	}

	private void setDisplayFacet(final String name, final String value) {
		// withFacet receives the original facets as well as the current list. changed then
		// refreshes the preview and the error state.
		facets = ExperimentDraft.withFacet(facets, original.facets(), name, value);
		changed();
	}

	private void settingsFlag(final Composite parent, final String name, final boolean initial) {
		final var facet = displayFacet(name);
		// Shows the facet's current value, with a default supplier that is evaluated against the
		// facets list at the time it is called, not at form creation.
		WizardWidgets.literalBoolean(parent, name, DisplayDraft.find(facets, name), initial,
			() -> facet.defaultValue("display", facets),
			facet.documentation(), FIELD, "display:" + name, value -> setDisplayFacet(name, value));
	}

	private void settingsBackground(final Composite parent) {
		WizardWidgets.label(parent, "Background", displayFacet("background").documentation());
		final var choose = button(parent, "Choose color...", () -> {
			// The current background is passed to the chooser; a null return means the colour
			// dialog was cancelled, and the facet keeps its existing GAML.
			final var selected = chooseColor(DisplayDraft.find(facets, "background"));
			if (selected != null) { setDisplayFacet("background", selected); }
		});
		field(choose, "display:choose:background");
		choose.setToolTipText("Choose a background color. Existing GAML, including expressions, is "
			+ "preserved until a color is chosen.");
	}

	private void settingsExpression(final Composite parent, final String name,
		final String initial, final List<String> options) {
		final var facet = displayFacet(name);
		final var current = DisplayDraft.find(facets, name);
		// The tooltip joins the facet documentation, its type and the initial value, and shows
		// "empty" when there is no initial value.
		var tip = facet.documentation() + " (" + facet.type() + "). Initial UI value: "
			+ (initial.isEmpty() ? "empty" : initial) + ". Untouched omitted facets remain omitted.";
		final Consumer<String> write = value -> {
			// A blank entry omits the facet, and so does a value equal to the facet's default
			// after trimming. For example, if the default of refresh is true, typing "true"
			// removes the facet instead of writing it.
			var supplied = value.isBlank() ? null : value;
			final var fallback = facet.defaultValue("display", facets);
			if (supplied != null && fallback != null && supplied.trim().equals(fallback.toString())) {
				supplied = null;
			}
			// The quoted default camera is also omitted, but only when no parent facet is set.
			if ("camera".equals(name) && "\"default\"".equals(supplied)
				&& DisplayDraft.find(facets, "parent") == null) { supplied = null; }
			setDisplayFacet(name, supplied);
		};
		// The clipping facets use a free text field whose label is written with a hyphen (z-near),
		// while the other facets use an editable choice field.
		if ("z_near".equals(name) || "z_far".equals(name)) {
			final var field = WizardWidgets.textField(parent, name.replace('_', '-'),
				current == null ? initial : current, tip + " Enter a GAML float expression; empty uses "
				+ "runtime clipping.", FIELD, "display:" + name, 160);
			field.addModifyListener(event -> write.accept(field.getText()));
		} else {
			final var field = WizardWidgets.choiceField(parent, name,
				current == null ? initial : current, options, true, tip, FIELD,
				"display:" + name, 160);
			field.addModifyListener(event -> write.accept(field.getText()));
		}
	}

	/**
	 * A blank renderer resolves through the negated CORE_DISPLAY preference. Known names, bare or
	 * quoted, map to false for 2D and true for 3D. Any other text returns null, meaning custom;
	 * for example "'opengl'" gives true and "myrenderer" gives null.
	 */
	private static Boolean dimension(final String value) {
		if (value.isBlank()) { return !GamaPreferences.Displays.CORE_DISPLAY.getValue(); }
		return switch (value.trim()) {
			case "java2D", "'java2D'", "\"java2D\"", "'2d'", "\"2d\"" -> false;
			case "opengl", "'opengl'", "\"opengl\"", "'3d'", "\"3d\"" -> true;
			default -> null;
		};
	}

	private void selectDimension(final boolean use3D) {
		// If the original renderer already names the requested dimension, its exact spelling is
		// restored; otherwise a plain name is used. With an original of "3d" in quotes, choosing
		// 3D keeps that spelling and choosing 2D writes java2D. The new text fires the renderer's
		// modify listener.
		final var current = dimension(original.renderer());
		renderer.setText(current != null && current == use3D ? original.renderer() :
			use3D ? "opengl" : "java2D");
	}

	private void updateDimension() {
		final var value = dimension(renderer.getText());
		twoD.setSelection(Boolean.FALSE.equals(value));
		threeD.setSelection(Boolean.TRUE.equals(value));
		// The combo is visible only for a blank or custom renderer, and it is excluded from the
		// layout otherwise, so no empty gap is left.
		final boolean custom = value == null || renderer.getText().isBlank();
		renderer.setVisible(custom);
		((GridData) renderer.getLayoutData()).exclude = !custom;
		final boolean visible = Boolean.TRUE.equals(value);
		threeDFields.setVisible(visible);
		((GridData) threeDFields.getLayoutData()).exclude = !visible;
		settingsBody.layout(true, true);
		// The cast holds because createForm set settingsBody as the content of a
		// ScrolledComposite.
		resizeScroll((ScrolledComposite) settingsBody.getParent(), settingsBody);
		// Called once during form creation before ready is set: the dialog then sizes the whole form
		// itself, which an early relayout would stop.
		if (ready) { host.relayout(); }
	}

	private void move(final int offset) {
		final int selection = rows.getSelectionIndex();
		// Ignores moves with no selection or moves past either end of the list.
		if (selection < 0 || selection + offset < 0 || selection + offset >= layers.size()) { return; }
		Collections.swap(layers, selection, selection + offset);
		refreshRows(selection + offset);
		changed();
	}

	private void refreshRows(final int focus) {
		// Rebuilds every label; setItems drops the selection, so a focus of -1 leaves no row
		// selected.
		rows.setItems(layers.stream().map(DisplayWizard::layerLabel).toArray(String[]::new));
		if (focus >= 0) { rows.setSelection(focus); }
		updateButtons();
	}

	private static String layerLabel(final LayerDraft layer) {
		if (layer.kind() != LayerKind.RAW) {
			// A typed layer shows its kind title, then two spaces and its expression when that is
			// not empty.
			return layer.kind().title() + (layer.expression().isEmpty() ? "" : "  " + layer.expression());
		}
		// A RAW layer shows its source with whitespace collapsed, cut to 90 characters.
		final var source = layer.source().strip().replaceAll("\\s+", " ");
		return "Source-preserved: " + source.substring(0, Math.min(90, source.length()));
	}

	private void updateButtons() {
		final int selection = rows.getSelectionIndex();
		duplicate.setEnabled(selection >= 0);
		remove.setEnabled(selection >= 0);
		// Edit needs a selected row that is not RAW, Move up needs a row above, and Move down
		// needs a row below.
		edit.setEnabled(selection >= 0 && layers.get(selection).kind() != LayerKind.RAW);
		up.setEnabled(selection > 0);
		down.setEnabled(selection >= 0 && selection < layers.size() - 1);
	}

	/** Selects a color from the platform dialog. */
	protected String chooseColor(final String current) {
		final var dialog = new ColorDialog(getShell());
		dialog.setText("Choose color");
		final var selected = dialog.open();
		// Returns a GAML rgb expression built from the chosen components, or null if the dialog
		// was cancelled.
		return selected == null ? null : "rgb(" + selected.red + ", " + selected.green + ", "
			+ selected.blue + ")";
	}

	/** Hosts raw GAML in an embedded editor, falling back to a plain text area. */
	protected Control createRawEditor(final Composite parent, final String source,
		final Consumer<String> changed) {
		// Wraps the source in a synthetic model prefix and suffix so the embedded editor parses it
		// as content inside a display block.
		final var embedded = createEmbeddedEditor(parent, new ActionBodyContext(URI
			.createURI("synthetic:/display-wizard/.layer-wizard.gaml"), "model display_wizard\n"
				+ "experiment e type: gui { output { display d {\n", "\n} } }\n"), source);
		if (embedded != null) {
			embedded.control().addListener(SWT.Modify, event -> changed.accept(embedded.text()));
			return embedded.control();
		}
		// When no embedded editor is available, a plain StyledText reports each change through the
		// same consumer.
		final var raw = new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		raw.setText(source);
		raw.addModifyListener(event -> changed.accept(raw.getText()));
		return raw;
	}

	protected EmbeddedActionBody createEmbeddedEditor(final Composite parent,
		final ActionBodyContext context, final String source) {
		return EmbeddedActionBody.create(parent, context, source);
	}

	/** Selects an image path from a native dialog. */
	protected String browseImage() {
		final var dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Choose image");
		// The first filter lists common image formats; the second allows any file.
		dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.tif;*.tiff;*.bmp", "*" });
		return dialog.open();
	}

	public DisplayDraft readDraft() {
		// Built from the live name, renderer, facets and layers, together with the original
		// trailing source.
		final var draft = new DisplayDraft(name.getText(), renderer.getText(), facets, layers,
			original.trailingSource());
		// Returning the original itself when the drafts are equal lets callers detect an unchanged
		// display with ==.
		return draft.equals(original) ? original : draft;
	}

	private String localError(final DisplayDraft candidate) {
		// Checks run in order and the first message wins: the draft's own validation, then a
		// reparse of each RAW layer, then the rule that an existing layer keeps its kind.
		final var candidateError = candidate.validationError();
		if (candidateError != null) { return candidateError; }
		for (final var layer : candidate.layers()) {
			if (layer.kind() != LayerKind.RAW) { continue; }
			try { DisplaySource.parseLayer(layer.source(), layer.id(), parser()); } catch (final IllegalArgumentException error) {
				return "Layer GAML: " + error.getMessage();
			}
		}
		for (final var candidateLayer : candidate.layers()) {
			for (final var originalLayer : original.layers()) {
				// A layer that matches an original layer by id must keep that layer's kind; new
				// ids match nothing and pass.
				if (candidateLayer.id().equals(originalLayer.id()) && candidateLayer.kind() != originalLayer.kind()) {
					return "Existing layer kinds are fixed.";
				}
			}
		}
		return null;
	}

	private void changed() {
		// Does nothing during form construction.
		if (!ready || refreshing) { return; }
		// Refreshes the defaults shown by boolean fields in the container two levels above the
		// name field, because facet changes can change those defaults.
		BooleanFacetField.refreshDefaults(name.getParent().getParent());
		final var candidate = readDraft();
		var error = localError(candidate);
		try {
			// A rendering failure replaces any local error and is shown in the preview.
			preview.setText(DisplaySource.renderDisplay(candidate, parser()));
		} catch (final IllegalArgumentException invalid) {
			error = invalid.getMessage();
			preview.setText("Cannot generate GAML: " + error);
		}
		host.setErrorMessage(error);
		// The dialog can complete only while there is no error.
		host.setComplete(error == null);
	}

	@Override
	public boolean validateNow() {
		final var candidate = readDraft();
		// A one-element array lets the busy-indicator lambda write back its result.
		final String[] failure = { localError(candidate) };
		if (failure[0] == null) {
			// Compiling can be slow, so it runs under a busy cursor.
			BusyIndicator.showWhile(name.getDisplay(), () -> {
				try {
					final var verificationContext = context(candidate);
					if (verificationContext == null) {
						failure[0] = "Cannot build the display context.";
						return;
					}
					final var problems = compile(verificationContext);
					final var known = baseline();
					for (final var problem : problems) {
						// The first problem whose message is not in the baseline fails validation;
						// problems that match the original display are tolerated.
						if (!known.contains(problem.message())) {
							failure[0] = problem.toString();
							return;
						}
					}
				} catch (final RuntimeException | LinkageError invalid) {
					failure[0] = "Cannot verify the display: " + invalid.getMessage();
				}
			});
		}
		// The caller's validator runs only after every local and compile check has passed.
		if (failure[0] == null) { failure[0] = validator.apply(candidate); }
		host.setErrorMessage(failure[0]);
		return failure[0] == null;
	}

	private ActionBodyContext context(final DisplayDraft candidate) {
		return context == null ? standalone(candidate, parser()) : context.apply(candidate);
	}

	/** Verifies the complete generated source. */
	protected List<ActionVerifier.Problem> compile(final ActionBodyContext body) {
		return ActionVerifier.verify(body, "");
	}

	private Set<String> baseline() {
		// The result is cached, so the original is compiled at most once per wizard.
		if (baseline != null) { return baseline; }
		baseline = new HashSet<>();
		// If the original is invalid or has no context, the baseline stays empty, and every
		// compile problem then counts.
		if (original.validationError() != null) { return baseline; }
		final var body = context(original);
		if (body == null) { return baseline; }
		for (final var problem : compile(body)) { baseline.add(problem.message()); }
		return baseline;
	}

	@Override
	public boolean accept() {
		result = null;
		// An unchanged, valid original skips compiling and needs only the caller's validator.
		if (readDraft() == original && original.validationError() == null) {
			final var error = validator.apply(original);
			host.setErrorMessage(error);
			if (error != null) { return false; }
			result = original;
			return true;
		}
		if (!validateNow()) { return false; }
		// The draft is read again after validation so the result matches what was checked.
		result = readDraft();
		return true;
	}

	@Override
	public DisplayDraft getResult() { return result; }

	@Override
	protected void clearResult() { result = null; }

	protected IParser parser() {
		final var activator = EditorActivator.getInstance();
		// Uses the editor plug-in's injector when the activator exists; otherwise it uses the
		// standalone parser.
		return activator == null ? StandaloneParser.INSTANCE :
			activator.getInjector("gaml.compiler.Gaml").getInstance(IParser.class);
	}

	/** Sets up the standalone GAML injector only when first needed outside the editor plug-in. */
	private static class StandaloneParser {
		/**
		 * The holder class runs the standalone setup only the first time INSTANCE is read, and
		 * class initialisation makes that happen once.
		 */
		private static final IParser INSTANCE = GamlStandaloneSetup.doSetup().getInstance(IParser.class);
	}

	/** Builds a synthetic model context around the rendered display. */
	public static ActionBodyContext standalone(final DisplayDraft draft, final IParser parser) {
		// Places the rendered display inside a minimal model with a gui experiment's output block,
		// with an empty suffix. Rendering can throw IllegalArgumentException, which validateNow
		// catches as a RuntimeException.
		return new ActionBodyContext(URI.createURI("synthetic:/display-wizard/.display-wizard.gaml"),
			"model display_wizard\nexperiment e type: gui { output {\n"
				+ DisplaySource.renderDisplay(draft, parser) + "\n} }\n", "");
	}

	private static Composite page(final TabFolder tabs, final String label) {
		final var item = new TabItem(tabs, SWT.NONE);
		item.setText(label);
		final var content = WizardWidgets.composite(tabs, 1);
		item.setControl(content);
		return content;
	}

	private static ScrolledComposite scroll(final Composite parent) {
		final var scroll = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return scroll;
	}

	private static void resizeScroll(final ScrolledComposite scroll, final Composite body) {
		// The minimum width is never below 300 pixels, so the settings scroll horizontally in a
		// narrow dialog instead of being squeezed.
		scroll.setMinSize(body.computeSize(Math.max(300, scroll.getClientArea().width), SWT.DEFAULT));
	}

	private static Button button(final Composite parent, final String label, final Runnable action) {
		final var button = WizardWidgets.button(parent, label, label);
		field(button, label);
		button.addListener(SWT.Selection, event -> action.run());
		return button;
	}

	private static void fill(final Control control, final String label) {
		final var layout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layout.widthHint = 230;
		control.setLayoutData(layout);
		field(control, label);
	}

	private static void field(final Control control, final String label) {
		// Tags the control with its label and makes the same label accessible.
		control.setData(FIELD, label);
		WizardWidgets.accessible(control, label);
	}

}
