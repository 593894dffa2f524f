/*
 * Builds an SWT form that edits a species, grid, model or class declaration and turns its widgets
 * back into a SpeciesDraft. createForm lays out the header controls and registers each in the
 * header map under its lowercased label or facet name. It then records each control's starting
 * text in initialHeader and sets ready. After that, every edit goes through changed, which
 * re-reads the draft, reloads the inherited attributes into the AttributeTable and revalidates,
 * reporting through the FormHost. readDraft keeps the source expressions of untouched facets and
 * adds new facets only when they differ from per-kind defaults or a checkbox was clicked. accept
 * runs the built-in checks and then the caller's validator before it stores the draft,
 * documentation and location results.
 */
package gaml.compiler.ui.wizards.species;

import gama.api.additions.registries.GamaSkillRegistry;
import gama.api.compilation.descriptions.ISpeciesDescription;
import gama.api.compilation.descriptions.IVariableDescription;
import gama.api.gaml.types.Types;
import gama.api.kernel.GamaMetaModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Form for creating or editing species, grid, model and class declarations.
 */
public class SpeciesWizard extends DeclarationWizard<SpeciesDraft> {

	/** Host operations required when embedding a species form in a dialog or document editor. */
	public interface FormHost {
		void setTitle(String title);

		void setMessage(String message);

		void setErrorMessage(String message);

		/**
		 * Receives true only when validateDraft finds no error; in that case setErrorMessage has
		 * just been given null.
		 */
		void setComplete(boolean complete);

		/**
		 * Called after the Advanced, Attributes or Documentation section expands or collapses,
		 * once the form itself has been laid out again.
		 */
		void relayout();
	}

	/** The declaration created by this wizard. */
	public enum Kind {
		/**
		 * MODEL replaces the identity row with name and location fields and omits parent and
		 * virtual; CLASS omits capabilities and the Advanced section; GRID adds dimension,
		 * neighborhood and cell options.
		 */
		SPECIES, GRID, MODEL, CLASS
	}

	/**
	 * Baseline for readDraft: its facets are compared against the edited values, and its init and
	 * reflex order are carried into every draft unchanged.
	 */
	private final SpeciesDraft original;
	/**
	 * Null unless given through the model constructor; when null, no container or file fields
	 * exist and readLocation returns null.
	 */
	private final ModelLocation location;
	private final boolean locationEditable;
	private final ModelDocumentation documentation;
	/**
	 * Set only by a successful accept and cleared by clearResult; the public getters also return
	 * null while result is null.
	 */
	private ModelDocumentation documentationResult;
	private ModelLocation locationResult;
	/**
	 * Assigned in createForm; until then validateDraft reports nothing. validateNow and accept
	 * dereference it directly, so they require createForm to have run.
	 */
	private FormHost host;
	/**
	 * Returns an error message or null; it is consulted only after every built-in check has
	 * passed.
	 */
	private final Function<SpeciesDraft, String> validator;
	private final boolean editBody;
	/**
	 * Immutable copy, used to build the parent and mirror choice lists.
	 */
	private final List<String> parentNames;
	private final SpeciesWizardContext context;
	private final Kind kind;
	/**
	 * Keys are lowercased labels such as "name", "parent" and "file name", or facet names for the
	 * checkboxes and "parallel". Insertion order is kept, so the initialHeader snapshot follows
	 * creation order.
	 */
	private final Map<String, Control> header = new LinkedHashMap<>();
	/**
	 * Text of each control when the form was built; readDraft and readDocumentation treat a field
	 * still equal to this as untouched and keep its source value verbatim.
	 */
	private final Map<String, String> initialHeader = new LinkedHashMap<>();
	/**
	 * Facets whose checkbox was clicked; a clicked checkbox overrides the kept source expression
	 * even when its value matches the snapshot.
	 */
	private final Set<String> editedBooleans = new HashSet<>();
	/**
	 * Kept in selection order with no duplicates; this order is the order written to the draft and
	 * shown on the button.
	 */
	private final List<String> selectedSkills = new ArrayList<>();
	private final List<String> skillChoices = new ArrayList<>();
	private SpeciesDraft result;
	private AttributeTable attributes;
	/**
	 * Message from the last failed inherited-attribute load; it takes precedence over the draft's
	 * own validation error until a refresh succeeds.
	 */
	private String contextError;
	/**
	 * False while widgets are built, so modify events fired by setting initial text do not read a
	 * half-filled header map or an absent attribute table.
	 */
	private boolean ready;

	/** Creates a species wizard that also edits the attribute body. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator) {
		// Defaults to replacing the attribute body.
		this(shell, original, validator, true);
	}

	/** Creates a species wizard with explicit body-replacement policy. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody) {
		// Defaults the parent chain to just agent.
		this(shell, original, validator, editBody, List.of("agent"));
	}

	/** Creates a species wizard with an explicit parent inheritance chain. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody,
			final List<String> parentNames) {
		this(shell, original, validator, editBody, parentNames, SpeciesWizardContext.builtIns());
	}

	/** Creates a species wizard with explicit parents and available names. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody,
			final List<String> parentNames, final SpeciesWizardContext context) {
		this(shell, original, validator, editBody, parentNames, context, Kind.SPECIES);
	}

	/** Creates a species-family wizard for the requested declaration. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody,
			final List<String> parentNames, final SpeciesWizardContext context,
			final Kind kind) {
		// Non-model kinds get no location, a read-only location flag and empty documentation.
		this(shell, original, validator, editBody, parentNames, context, kind, null, false,
			ModelDocumentation.EMPTY);
	}

	/** Creates a model wizard for the given file location and documentation. */
	public SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody,
			final SpeciesWizardContext context,
			final ModelLocation location, final boolean locationEditable,
			final ModelDocumentation documentation) {
		// Models have no parent chain, so the empty list is passed.
		this(shell, original, validator, editBody, List.of(), context, Kind.MODEL, location, locationEditable,
			documentation);
	}

	private SpeciesWizard(final Shell shell, final SpeciesDraft original,
			final Function<SpeciesDraft, String> validator, final boolean editBody,
			final List<String> parentNames, final SpeciesWizardContext context, final Kind kind,
			final ModelLocation location, final boolean locationEditable,
			final ModelDocumentation documentation) {
		super(shell);
		this.location = location;
		this.locationEditable = locationEditable;
		this.documentation = Objects.requireNonNull(documentation);
		this.original = Objects.requireNonNull(original);
		this.validator = Objects.requireNonNull(validator);
		this.context = Objects.requireNonNull(context);
		this.kind = Objects.requireNonNull(kind);
		this.editBody = editBody;
		// List.copyOf rejects null elements and makes the list immutable.
		this.parentNames = List.copyOf(parentNames);
		// Copies the elements into this wizard's own list, so toggling skills in the menu does not
		// touch the original's list.
		this.selectedSkills.addAll(original.skills());
	}

	@Override
	protected String dialogTitle() {
		return switch (kind) {
			case SPECIES -> "Species";
			case GRID -> "Grid";
			case MODEL -> "Model";
			case CLASS -> "Class";
		};
	}

	@Override
	public Composite createForm(final Composite parent, final FormHost host) {
		// Stored before the title is set; the refreshContext call at the end of this method
		// reports validation through it.
		this.host = Objects.requireNonNull(host);
		final String name = kind == Kind.GRID ? "grid" : kind == Kind.MODEL ? "model" : kind == Kind.CLASS ? "class" : "species";
		// A blank original name means a new declaration, which gets a "New ..." title instead of
		// the settings title.
		this.host.setTitle(original.name().isBlank() ? "New " + name
				: kind == Kind.GRID ? "Grid settings" : kind == Kind.MODEL ? "Model settings" : kind == Kind.CLASS ? "Class settings" : "Species settings");
		this.host.setMessage(editBody ? "Define the " + name + " structure and its attributes."
				: kind == Kind.MODEL ? "Define the model header. Global declarations remain unchanged in the source."
						: "Define the " + name + " header. Attribute declarations remain unchanged in the source.");
		final Composite form = composite(parent, 1);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		if (kind == Kind.MODEL) {
			createModelHeader(form);
		} else {
			final Composite identity = WizardWidgets.row(form, 6, "Identity");
			// New declarations start with a placeholder identifier such as my_grid; existing ones
			// show their current name.
			field(identity, "Name", original.name().isBlank()
					? (kind == Kind.GRID ? "my_grid" : kind == Kind.CLASS ? "my_class" : "my_species") : original.name(), null);
			// An absent parent facet reads as object for classes and agent for every other kind.
			final String parentName = original.parent(kind == Kind.CLASS ? "object" : "agent");
			field(identity, "Parent", parentName, speciesChoices(parentName, false));
			booleanField(identity, "Virtual", "virtual", false);
		}
		if (kind != Kind.CLASS) {
			final Composite capabilities = WizardWidgets.row(form, 4, "Capabilities");
			createSkills(capabilities);
			// The registered architectures plus the current value, so a control name the registry
			// does not list still appears in the choices.
			field(capabilities, "Control", facet("control", "reflex").trim(),
					withCurrent(possibleControlNames(), facet("control", "reflex").trim()));
		}
		if (kind == Kind.GRID) {
			final Composite grid = composite(form, 6);
			grid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// A new grid starts at 100 cells per side; an existing grid without the facet shows an
			// empty field.
			expressionHeader(grid, "Width", facet("width", original.name().isBlank() ? "100" : ""));
			((GridData) header.get("width").getLayoutData()).widthHint = 90;
			expressionHeader(grid, "Height", facet("height", original.name().isBlank() ? "100" : ""));
			((GridData) header.get("height").getLayoutData()).widthHint = 90;
			// Offers 4, 6 or 8, plus any other value already in the source.
			field(grid, "Neighbors", facet("neighbors", "4").trim(), withCurrent(List.of("4", "6", "8"),
					facet("neighbors", "4").trim()));
			((GridData) header.get("neighbors").getLayoutData()).widthHint = 65;
		}
		if (kind != Kind.CLASS) {
			final ExpandableComposite advancedSection = new ExpandableComposite(form, SWT.NONE,
					ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
			advancedSection.setText("Advanced");
			advancedSection.setToolTipText(kind == Kind.MODEL
					? "Expand to configure scheduling."
					: "Expand to configure mirroring, scheduling, concurrency and grid options where applicable.");
			advancedSection.setData("species.field", "Advanced");
			advancedSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			accessible(advancedSection, "Advanced");
			final Composite advanced = composite(advancedSection, 4);
			advancedSection.setClient(advanced);
			// Starts collapsed; expanding it fires the listener below, which relays out the form
			// and the host.
			advancedSection.setExpanded(false);
			// Only plain species may mirror; readDraft likewise reads mirrors only for SPECIES.
			if (kind == Kind.SPECIES) {
				field(advanced, "Mirrors", facet("mirrors", "").trim(), speciesChoices(facet("mirrors", "").trim(), true));
			}
			// Models show only schedules and frequency, which need 4 columns; the other kinds add
			// the Parallel label and combo, so they need 6.
			final Composite execution = composite(advanced, kind == Kind.MODEL ? 4 : 6);
			((GridLayout) execution.getLayout()).marginWidth = 0;
			((GridLayout) execution.getLayout()).marginHeight = 0;
			execution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
			expressionHeader(execution, "Schedules", facet("schedules", ""));
			((GridData) header.get("schedules").getLayoutData()).widthHint = 125;
			expressionHeader(execution, "Frequency", facet("frequency", ""));
			((GridData) header.get("frequency").getLayoutData()).widthHint = 65;
			if (kind != Kind.MODEL) {
				createParallel(execution);
			}
			if (kind == Kind.GRID) {
				expressionHeader(advanced, "File", facet("file", ""));
				expressionHeader(advanced, "Files", facet("files", ""));
				final Composite grid = composite(advanced, 6);
				grid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
				gridOption(grid, "Use individual shapes", "use_individual_shapes");
				gridOption(grid, "Use neighbors cache", "use_neighbors_cache");
			}
			advancedSection.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(final ExpansionEvent event) {
					form.layout(true, true);
					SpeciesWizard.this.host.relayout();
				}
			});
		}
		final ExpandableComposite attributesSection = new ExpandableComposite(form, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT | ExpandableComposite.EXPANDED);
		attributesSection.setText("Attributes");
		attributesSection.setToolTipText(
			"Local and inherited attributes. Select an inherited attribute and check Redefine to override it.");
		attributesSection.setData("species.field", "Attributes");
		attributesSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		accessible(attributesSection, "Attributes");
		final Composite attributesContent = composite(attributesSection, 1);
		attributesSection.setClient(attributesContent);
		attributesSection.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(final ExpansionEvent event) {
				form.layout(true, true);
				SpeciesWizard.this.host.relayout();
			}
		});
		// The name supplier reads the header lazily, so the table always sees the current name.
		// The table is created after every header field, and refreshContext needs it, while
		// readDraft falls back to the original variables until it exists.
		attributes = new AttributeTable(attributesContent, original.variables(), this::possibleTypeNames, editBody, () -> value("name"), this::validateDraft);
		if (kind == Kind.MODEL) {
			createDocumentation(form);
		}
		// The snapshot is taken before ready is set, so nothing has changed yet and each key maps
		// to its starting text.
		header.keySet().forEach(key -> initialHeader.put(key, value(key)));
		// Enables changed(); the first refreshContext call loads inherited attributes and
		// validates the initial state.
		ready = true;
		refreshContext();
		return form;
	}

	private void createParallel(final Composite parent) {
		// Built by hand instead of through field() because the combo needs an empty item and free
		// text for integer thresholds.
		label(parent, "Parallel", explanation("Parallel"));
		final Combo field = new Combo(parent, SWT.DROP_DOWN);
		// The empty item leaves the facet out, since an empty value is never written as a new
		// facet.
		field.setItems(new String[] { "", "true", "false" });
		field.setText(facet("parallel", ""));
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 65;
		field.setLayoutData(data);
		field.setToolTipText(explanation("Parallel"));
		field.setData("species.field", "Parallel");
		accessible(field, "Parallel");
		header.put("parallel", field);
		field.addModifyListener(event -> changed());
	}

	private void createModelHeader(final Composite form) {
		final Composite identity = WizardWidgets.row(form, 2, "Identity");
		// A new model with a location takes its name from the file name through modelNameFor;
		// otherwise it shows the original name.
		final Text name = WizardWidgets.textField(identity, "Name", original.name().isBlank() && location != null
				? modelNameFor(location.fileName()) : original.name(),
			explanation("Model name"), "species.field", "Model name", 180);
		// Registered by hand because textField bypasses field(), which would key it the same way
		// but add a second modify listener.
		header.put("name", name);
		if (location != null) {
			final Composite where = composite(form, 5);
			where.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			field(where, "Container", location.container(), null);
			// field() built a Text here because no choices were given.
			final Text container = (Text) header.get("container");
			container.setEditable(locationEditable);
			final Button browse = action(where, "Browse...",
					"Select the workspace folder that will contain the model file.");
			browse.setVisible(locationEditable);
			((GridData) browse.getLayoutData()).exclude = !locationEditable;
			if (!locationEditable) {
				((GridData) container.getLayoutData()).horizontalSpan = 2;
			}
			browse.addListener(SWT.Selection, event -> {
				// browseContainer returns null unless overridden, and null leaves the field
				// unchanged.
				final String selected = browseContainer(container.getText());
				if (selected != null) {
					container.setText(selected);
				}
			});
			field(where, "File name", location.fileName(), null);
			final Text fileName = (Text) header.get("file name");
			fileName.setEditable(locationEditable);
			if (locationEditable) {
				// While editable, each name edit overwrites the file name, so name "Ants" sets it
				// to "Ants.gaml" and discards any manual file-name edit.
				name.addModifyListener(e -> fileName.setText(name.getText().trim() + ".gaml"));
			}
		}
		name.addModifyListener(e -> changed());
	}

	/** Converts a file stem into a valid GAML model identifier. */
	static String modelNameFor(final String fileName) {
		// Strips a .gaml suffix, drops characters outside letters, digits and underscore, and
		// prefixes a leading digit. For example, "3d-test.gaml" becomes "3d-test", then "3dtest",
		// then "_3dtest". A name made only of stripped characters yields an empty string.
		String stem = fileName.endsWith(".gaml") ? fileName.substring(0, fileName.length() - 5) : fileName;
		stem = stem.replaceAll("[^A-Za-z0-9_]", "");
		return !stem.isEmpty() && Character.isDigit(stem.charAt(0)) ? "_" + stem : stem;
	}

	/** Lets subclasses pick a container folder; returns null when none is selected. */
	protected String browseContainer(final String initial) {
		return null;
	}

	/** Returns an error for the target location, or null when it is acceptable; subclasses supply the check. */
	protected String locationError(final ModelLocation location) {
		return null;
	}

	private void createDocumentation(final Composite form) {
		final ExpandableComposite section = new ExpandableComposite(form, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
		section.setText("Documentation");
		section.setToolTipText("Expand to describe the model. Author, tags and documentation are kept in the model header comment.");
		section.setData("species.field", "Documentation");
		section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		accessible(section, "Documentation");
		final Composite documentationGrid = composite(section, 4);
		section.setClient(documentationGrid);
		section.setExpanded(false);
		// Registered under "author" and "tags"; readDocumentation compares them with the snapshot.
		field(documentationGrid, "Author", documentation.author(), null);
		field(documentationGrid, "Tags", documentation.tags(), null);
		label(documentationGrid, "Documentation", explanation("Documentation")).setLayoutData(
				new GridData(SWT.LEFT, SWT.TOP, false, false));
		// Built by hand because createField only makes single-line fields; keyed "documentation".
		final Text field = new Text(documentationGrid, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		field.setText(documentation.documentation());
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		data.heightHint = 80;
		data.widthHint = 360;
		field.setLayoutData(data);
		field.setToolTipText(explanation("Documentation"));
		field.setData("species.field", "Documentation");
		accessible(field, "Documentation");
		header.put("documentation", field);
		field.addModifyListener(event -> changed());
		section.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(final ExpansionEvent event) {
				form.layout(true, true);
				SpeciesWizard.this.host.relayout();
			}
		});
	}

	private Composite composite(final Composite parent, final int columns) {
		return WizardWidgets.composite(parent, columns);
	}

	private void gridOption(final Composite parent, final String text, final String facet) {
		// The wizard default is unchecked for use_individual_shapes and checked for
		// use_neighbors_cache, while readDraft's grid defaults treat true as the norm for both. As
		// a result, an absent use_individual_shapes is written as false.
		booleanField(parent, text, facet, !"use_individual_shapes".equals(facet));
		if ("use_individual_shapes".equals(facet)) {
			header.get(facet).setToolTipText(explanation(text)
					+ " Wizard initial value: false. Runtime default: true (or inherited). An absent value is saved explicitly as false on acceptance; Cancel leaves it unchanged. Existing source expressions are kept until this checkbox is edited.");
		}
	}

	private void booleanField(final Composite parent, final String text, final String facet, final boolean checked) {
		// An absent facet reads as the default, so the checkbox shows true for "true", false for
		// "false", and the default for any other expression; for example, "my_flag" with default
		// true shows checked.
		final String value = facet(facet, Boolean.toString(checked)).trim();
		field(parent, text, "true".equals(value) || !"false".equals(value) && checked, null);
		// field() keyed the checkbox by its lowercased label; re-keying it under the facet name,
		// for example "use individual shapes" to "use_individual_shapes", lets readDraft look it
		// up by facet.
		final Control field = header.remove(text.toLowerCase());
		header.put(facet, field);
		field.setToolTipText(explanation(text) + " Default: " + checked
				+ ". Existing source expressions are kept until this checkbox is edited; grid defaults may be inherited.");
		field.addListener(SWT.Selection, event -> {
			// Marks the facet as edited even when it is toggled back, so readDraft writes the
			// checkbox value instead of keeping the source expression.
			editedBooleans.add(facet);
			changed();
		});
	}

	private void field(final Composite parent, final String text, final Object value, final List<String> choices) {
		final Control field = createField(parent, text, value, choices);
		field.setData("species.field", text);
		header.put(text.toLowerCase(), field);
		// Text fields report every keystroke, while other controls report selection events.
		if (field instanceof final Text textField) {
			textField.addModifyListener(event -> changed());
		} else {
			field.addListener(SWT.Selection, event -> changed());
		}
	}

	private Control createField(final Composite parent, final String text, final Object value,
			final List<String> choices) {
		final Control field;
		// A Boolean value becomes a checkbox, non-null choices become a choice field, and anything
		// else becomes a text field of width 180.
		if (value instanceof final Boolean checked) {
			field = WizardWidgets.checkbox(parent, text, checked, explanation(text),
					"species.field", text);
		} else if (choices != null) {
			field = WizardWidgets.choiceField(parent, text, value.toString(), choices, false,
					explanation(text), "species.field", text, 180);
		} else {
			field = WizardWidgets.textField(parent, text, value.toString(), explanation(text),
					"species.field", text, 180);
		}
		accessible(field, text);
		field.setToolTipText(explanation(text));
		return field;
	}

	private Label label(final Composite parent, final String text, final String toolTip) {
		return WizardWidgets.label(parent, text, toolTip);
	}

	private String explanation(final String field) {
		return switch (field) {
			case "Name" -> "Name of the " + (kind == Kind.CLASS ? "class" : "species") + ", used to refer to it in GAML.";
			case "Parent" -> kind == Kind.CLASS
					? "Class whose attributes and actions are inherited. The default is object."
					: "Species whose attributes and behaviors are inherited. The default is agent.";
			case "Virtual" -> "A virtual " + (kind == Kind.CLASS ? "class" : "species") + " defines a common structure but cannot be instantiated directly.";
			case "Skills" -> "Select or deselect skills to add their attributes and capabilities to the " + (kind == Kind.MODEL ? "world." : "species.");
			case "Control" -> "Control architecture used by " + (kind == Kind.MODEL ? "the world" : "agents of this species") + ". The default is reflex.";
			case "Documentation" -> "Description of the model, kept in the model header comment.";
			case "Tags" -> "Comma-separated keywords describing the model, kept in the model header comment.";
			case "Author" -> "Author of the model, kept in the model header comment.";
			case "Model name" -> "Name of the model, declared by the model statement. Derived from the file name until edited.";
			case "Container" -> "Workspace folder containing the model file.";
			case "File name" -> "Name of the model file; the .gaml extension is added when omitted.";
			case "Parallel" -> "true or false enables or disables concurrency; an integer sets its threshold. Empty uses the GAMA preference.";
			case "Mirrors" -> "Species to mirror. Adds a target attribute typed as that species.";
			case "Schedules" -> "Expression selecting the agents to schedule and their execution order. Empty uses the default schedule.";
			case "Frequency" -> "Expression setting how often agents execute, in simulation cycles. Empty uses the default frequency.";
			case "Width" -> "Number of grid cells along the horizontal axis, as a GAML integer expression.";
			case "Height" -> "Number of grid cells along the vertical axis, as a GAML integer expression.";
			case "Neighbors" -> "Cell neighborhood: 4 orthogonal neighbors, 6 hexagonal neighbors, or 8 surrounding neighbors.";
			case "File" -> "GAML file expression used to initialize grid cell values from a bitmap or grid file.";
			case "Files" -> "GAML list of files used to initialize the grid's bands.";
			case "Use individual shapes" -> "Give each grid cell its own geometry. Disable to use simpler proxy geometries.";
			case "Use neighbors cache" -> "Cache cell neighborhoods to speed repeated neighbor access, using more memory.";
			case "Use regular agents" -> "Use full agents for cells. Minimal agents use less memory but cannot host subpopulations.";
			// Every label passed to field, createField or label must have an entry here, or
			// building the form throws.
			default -> throw new IllegalArgumentException("Missing field explanation: " + field);
		};
	}

	/** Returns the available GAML skill names, sorted. */
	protected List<String> possibleSkillNames() {
		return GamaSkillRegistry.INSTANCE.getSkillNames().stream().sorted().toList();
	}

	/** Returns available control architecture names for the species control field. */
	protected List<String> possibleControlNames() {
		return GamaSkillRegistry.INSTANCE.getArchitectureNames().stream().sorted().toList();
	}

	/** Returns the known GAML type names, sorted case-insensitively. */
	protected List<String> possibleTypeNames() {
		final List<String> names = new ArrayList<>();
		Types.getTypeNames().forEach(names::add);
		// Duplicate names are removed before sorting, and the result is immutable.
		return names.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}

	/**
	 * Appends current when missing and returns an immutable list; for example, [4, 6, 8] with
	 * "hex" gives [4, 6, 8, hex].
	 */
	private List<String> withCurrent(final List<String> defaults, final String current) {
		final ArrayList<String> result = new ArrayList<>(defaults);
		if (!result.contains(current)) {
			result.add(current);
		}
		return List.copyOf(result);
	}

	/**
	 * Mirror lists start with an empty entry meaning none, and parent lists start with the root
	 * (object or agent). For non-class parents, the built-in parent names come before the given
	 * chain. The declaration's own name is filtered out, current is appended so the existing value
	 * stays selectable, and distinct keeps the first occurrence of each name.
	 */
	private List<String> speciesChoices(final String current, final boolean mirrored) {
		final List<String> choices = new ArrayList<>();
		if (mirrored) {
			choices.add("");
		} else {
			choices.add(kind == Kind.CLASS ? "object" : "agent");
		}
		final List<String> chain = new ArrayList<>();
		if (!mirrored && kind != Kind.CLASS) {
			chain.addAll(SpeciesWizardContext.builtInParentNames());
		}
		chain.addAll(parentNames);
		(mirrored ? context.mirrorNames(parentNames) : context.parentNames(chain)).stream()
				.filter(name -> !name.equals(original.name()))
				.forEach(choices::add);
		choices.add(current);
		return choices.stream().distinct().toList();
	}

	private void createSkills(final Composite parent) {
		label(parent, "Skills", explanation("Skills"));
		skillChoices.addAll(withCurrentSkills(possibleSkillNames()));
		final Button skills = createSkillsSelector(parent);
		skills.setData("species.field", "Skills");
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 180;
		skills.setLayoutData(data);
		accessible(skills, "Skills");
	}

	/**
	 * Keeps skills already declared in the source even when the registry does not list them.
	 */
	private List<String> withCurrentSkills(final List<String> defaults) {
		final ArrayList<String> result = new ArrayList<>(defaults);
		for (final String skill : selectedSkills) {
			if (!result.contains(skill)) {
				result.add(skill);
			}
		}
		return result;
	}

	/**
	 * A push button stands in for a multi-select: clicking it or pressing Down opens a menu of
	 * check items just below it, and each toggle updates selectedSkills and the button text.
	 */
	private Button createSkillsSelector(final Composite parent) {
		final Button field = new Button(parent, SWT.PUSH);
		updateSkillsLabel(field);
		final Menu menu = new Menu(field);
		field.setMenu(menu);
		for (final String skill : skillChoices) {
			final MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(skill);
			item.setSelection(selectedSkills.contains(skill));
			item.addListener(SWT.Selection, event -> {
				setSkillSelected(skill, item.getSelection());
				updateSkillsLabel(field);
			});
		}
		final Runnable showMenu = () -> {
			// toDisplay maps the button's bottom-left corner to screen coordinates for the popup.
			menu.setLocation(field.toDisplay(0, field.getSize().y));
			menu.setVisible(true);
		};
		field.addListener(SWT.Selection, event -> showMenu.run());
		field.addListener(SWT.KeyDown, event -> {
			if (event.keyCode == SWT.ARROW_DOWN) {
				showMenu.run();
				// Cancels default handling of the Down key so it only opens the menu.
				event.doit = false;
			}
		});
		return field;
	}

	private void updateSkillsLabel(final Button field) {
		final String selected = String.join(", ", selectedSkills);
		field.setText(selectedSkills.isEmpty() ? WizardWidgets.labelText("Select skills...") : selected);
		field.setToolTipText(explanation("Skills") + (selected.isEmpty() ? "" : ": " + selected));
	}

	/**
	 * Adding a skill that is already selected is a no-op, so the list keeps one entry per skill.
	 */
	private void setSkillSelected(final String skill, final boolean selected) {
		if (selected && !selectedSkills.contains(skill)) {
			selectedSkills.add(skill);
		}
		if (!selected) {
			selectedSkills.remove(skill);
		}
		changed();
	}

	private void expressionHeader(final Composite parent, final String name, final String value) {
		final Text field = expression(parent, name, value);
		header.put(name.toLowerCase(), field);
		field.setData("species.field", name);
		field.addModifyListener(event -> changed());
	}

	private Text expression(final Composite parent, final String name, final String value) {
		return (Text) createField(parent, name, value, null);
	}

	private Button action(final Composite parent, final String label, final String toolTip) {
		return WizardWidgets.button(parent, label, toolTip);
	}

	private void accessible(final Control control, final String name) {
		WizardWidgets.accessible(control, name);
	}

	/**
	 * Checkboxes read as "true" or "false". A key missing from header gives a null selector, which
	 * makes the pattern switch throw NullPointerException.
	 */
	private String value(final String name) {
		return switch (header.get(name)) {
			case final Text text -> text.getText();
			case final Combo combo -> combo.getText();
			case final Button checkbox -> Boolean.toString(checkbox.getSelection());
			default -> throw new IllegalStateException("Unsupported species control for " + name);
		};
	}

	private String facet(final String name, final String defaultValue) {
		return SpeciesWizardContext.facet(original, name, defaultValue);
	}

	private SpeciesDraft readDraft() {
		// Holds the form's current facet values; entries matched to original facets are removed
		// below, and whatever remains is a candidate new facet.
		final Map<String, String> values = new LinkedHashMap<>();
		if (kind != Kind.MODEL) {
			values.put("parent", value("parent"));
			values.put("virtual", value("virtual"));
			// Unchecking virtual after clicking it blanks the value, so an existing virtual facet
			// is dropped instead of being rewritten as false.
			if (editedBooleans.contains("virtual") && "false".equals(value("virtual"))) values.put("virtual", "");
			if (kind != Kind.CLASS) values.put("parallel", value("parallel"));
		}
		if (kind != Kind.CLASS) {
			values.put("control", value("control"));
			if (kind == Kind.SPECIES) values.put("mirrors", value("mirrors"));
			values.put("schedules", value("schedules"));
			values.put("frequency", value("frequency"));
		}
		// Values equal to these defaults are not added as new facets; for example, control
		// "reflex" on a new species adds nothing, while "fsm" is written.
		Map<String, String> defaults = Map.of("parent", kind == Kind.CLASS ? "object" : "agent", "virtual", "false",
				"parallel", "", "control", "reflex", "mirrors", "", "schedules", "", "frequency", "");
		if (kind == Kind.GRID) {
			for (final String name : List.of("width", "height", "neighbors", "file", "files", "use_individual_shapes", "use_neighbors_cache")) values.put(name, value(name));
			// When a grid option is clicked to true under parent agent, the value becomes empty,
			// so the facet is dropped instead of written.
			for (final String name : List.of("use_individual_shapes", "use_neighbors_cache")) if (editedBooleans.contains(name) && "true".equals(value(name)) && "agent".equals(value("parent"))) values.put(name, "");
			defaults = new LinkedHashMap<>(defaults);
			defaults.putAll(Map.of("width", "", "height", "", "neighbors", "4", "file", "", "files", "",
					"use_individual_shapes", "true", "use_neighbors_cache", "true", "use_regular_agents", "true"));
		}
		final List<SpeciesDraft.Facet> facets = new ArrayList<>();
		for (final SpeciesDraft.Facet facet : original.facets()) {
			final String value = values.remove(facet.name());
			// An original facet is kept verbatim when the form has no field for it, when its field
			// is untouched (a non-clicked checkbox still equal to the snapshot), or when the value
			// equals its source text with or without trimming. Otherwise a non-blank value
			// replaces it and a blank value drops it; for example, clearing schedules "shuffle(x)"
			// removes the facet.
			if (value == null || !editedBooleans.contains(facet.name()) && value.equals(initialHeader.get(facet.name())) || value.equals(facet.value()) || value.equals(facet.value().trim())) {
				facets.add(facet);
			} else if (!value.isBlank()) {
				facets.add(new SpeciesDraft.Facet(facet.name(), value));
			}
		}
		for (final Map.Entry<String, String> entry : values.entrySet()) {
			// Remaining values are written only when non-blank and either clicked or different
			// from the default; for example, an unclicked new grid writes use_individual_shapes
			// "false" because its default is "true".
			if (!entry.getValue().isBlank() && (editedBooleans.contains(entry.getKey()) || !entry.getValue().equals(defaults.get(entry.getKey())))) facets.add(new SpeciesDraft.Facet(entry.getKey(), entry.getValue()));
		}
		// Before the table exists, the original variables are used; init and reflex order always
		// come from the original.
		return new SpeciesDraft(value("name").trim(), selectedSkills, facets,
			attributes == null ? original.variables() : attributes.values(), original.init(), original.reflexOrder());
	}

	private void changed() {
		// Edits during form construction are ignored; createForm runs the first refresh itself.
		if (ready) {
			refreshContext();
		}
	}

	private void refreshContext() {
		// Cleared first so that a successful load removes an earlier error.
		contextError = null;
		try {
			final ArrayList<SpeciesWizardContext.InheritedAttribute> inherited =
					new ArrayList<>(context.attributes(readDraft()));
			if (kind == Kind.GRID) {
				inherited.addAll(SpeciesWizardContext.skillAttributes("grid", "grid"));
			}
			// Models also list the attributes of the base model species that are not already shown.
			if (kind == Kind.MODEL) {
				final ISpeciesDescription baseDesc = GamaMetaModel.getSpeciesDescription("model");
				final Set<String> shown = new HashSet<>();
				inherited.forEach(attribute -> shown.add(attribute.variable().name()));
				if (baseDesc != null) {
					for (final IVariableDescription v : baseDesc.getAttributes()) {
						// Set.add returns false for names already listed, so each base model
						// attribute is added at most once and never duplicates an inherited one.
						if (shown.add(v.getName())) {
							inherited.add(SpeciesWizardContext.attribute(v, "model"));
						}
					}
				}
			}
			attributes.refresh(inherited);
		} catch (final IllegalArgumentException | IllegalStateException e) {
			contextError = "Cannot load inherited attributes: " + e.getMessage();
		}
		validateDraft();
	}

	/**
	 * Returns false before the form is ready. Otherwise the error comes from the first failing
	 * check in order: context or draft error, class restrictions, model location, grid rules,
	 * self-inheritance. Each later check runs only while no error is set, except that the grid
	 * dimension loop can replace a dimension error.
	 */
	private boolean validateDraft() {
		if (!ready) {
			return false;
		}
		final SpeciesDraft draft = readDraft();
		String error = contextError == null ? draft.validationError() : contextError;
		// The draft reports naming errors with "Species name", so models and classes get wording
		// that fits their kind.
		if (kind == Kind.MODEL && error != null && error.startsWith("Species name")) {
			error = "Model name must be a GAML identifier.";
		}
		if (kind == Kind.CLASS && error != null && error.startsWith("Species name")) {
			error = "Class name must be a GAML identifier.";
		}
		// Classes may carry only parent and virtual facets, with no skills, init or reflex order.
		if (error == null && kind == Kind.CLASS && (!draft.skills().isEmpty()
				|| draft.facets().stream().anyMatch(facet -> !List.of("parent", "virtual").contains(facet.name()))
				|| !draft.init().isBlank() || !draft.reflexOrder().isEmpty())) {
			error = "Classes support name, parent, virtual, attributes and actions, not agent-specific settings.";
		}
		if (error == null && kind == Kind.MODEL && location != null && locationEditable) {
			final var target = readLocation();
			if (target.container().isBlank()) {
				error = "Select the folder that will contain the model.";
			} else if (target.fileName().isBlank()) {
				error = "Enter a file name.";
			} else if (target.fileName().contains("/") || target.fileName().contains("\\")) {
				error = "The file name cannot contain folder separators.";
			} else if (!target.fileName().endsWith(".gaml")) {
				error = "The file extension must be .gaml.";
			} else {
				// Once the basic shape checks pass, the subclass hook decides; by default it
				// accepts.
				error = locationError(target);
			}
		}
		if (error == null && kind == Kind.GRID) {
			if (!SpeciesWizardContext.facet(draft, "mirrors", "").isBlank()) {
				error = "A grid cannot mirror another species. Remove its mirrors facet in the source.";
			}
			for (final String dimension : List.of("width", "height")) {
				final String value = SpeciesWizardContext.facet(draft, dimension, "").trim();
				// Only literal integers are checked, so "0" or "-5" fail while an expression such
				// as "w * 2" passes. BigInteger avoids overflow on very long digit strings, and if
				// both dimensions fail, the height message wins.
				if (value.matches("-?\\d+") && new BigInteger(value).signum() <= 0) {
					error = "Grid " + dimension + " must be positive.";
				}
			}
		}
		// Compares the trimmed name with the parent, defaulting the parent to the root; for
		// example, species "ant" with parent "ant" is rejected.
		if (error == null && kind != Kind.MODEL && draft.name().equals(
				draft.parent(kind == Kind.CLASS ? "object" : "agent"))) {
			error = "A " + (kind == Kind.CLASS ? "class" : "species") + " cannot inherit from itself.";
		}
		if (host != null) {
			host.setErrorMessage(error);
			host.setComplete(error == null);
		}
		return error == null;
	}

	private ModelLocation readLocation() {
		if (location == null) return null;
		String file = value("file name").trim();
		// Appends .gaml only when there is no dot, so "model" becomes "model.gaml", while
		// "model.txt" is kept and then rejected by the extension check.
		if (!file.isEmpty() && !file.contains(".")) file += ".gaml";
		return new ModelLocation(value("container").trim(), file);
	}

	private ModelDocumentation readDocumentation() {
		if (kind != Kind.MODEL) return ModelDocumentation.EMPTY;
		final String authorText = value("author");
		final String tagsText = value("tags");
		final String documentationText = value("documentation");
		// An untouched field returns the original documentation value verbatim; edited
		// documentation has CR LF and lone CR normalized to LF, so "a\r\nb\rc" becomes "a\nb\nc".
		return new ModelDocumentation(
				authorText.equals(initialHeader.get("author")) ? documentation.author() : authorText,
				tagsText.equals(initialHeader.get("tags")) ? documentation.tags() : tagsText,
				documentationText.equals(initialHeader.get("documentation"))
						? documentation.documentation()
						: documentationText.replace("\r\n", "\n").replace('\r', '\n'));
	}

	@Override
	public boolean validateNow() {
		// The caller's validator runs only once the built-in checks pass, and its message, or
		// null, replaces the host's error text.
		if (!validateDraft()) {
			return false;
		}
		final String error = validator.apply(readDraft());
		host.setErrorMessage(error);
		return error == null;
	}

	@Override
	public boolean accept() {
		// Cleared first, so a failed accept leaves every getter returning null.
		clearResult();
		if (!validateNow()) {
			return false;
		}
		// All three results are read from the same widget state right after validation succeeds.
		result = readDraft(); documentationResult = readDocumentation(); locationResult = readLocation();
		return true;
	}

	@Override
	protected void clearResult() {
		result = null;
		documentationResult = null;
		locationResult = null;
	}

	@Override
	public SpeciesDraft getResult() {
		return result;
	}

	/** Returns the documentation submitted by the most recent successful wizard. */
	public ModelDocumentation getDocumentation() {
		return result == null ? null : documentationResult;
	}

	/** Returns the target file submitted by the most recent successful model wizard. */
	public ModelLocation getLocation() {
		return result == null ? null : locationResult;
	}

	public Kind getKind() {
		return kind;
	}

	public void focusName() {
		// Does nothing when no Text is registered under "name" or it has been disposed; selecting
		// its text lets typing replace it.
		if (header.get("name") instanceof final Text name && !name.isDisposed()) {
			name.setFocus();
			name.selectAll();
		}
	}
}
