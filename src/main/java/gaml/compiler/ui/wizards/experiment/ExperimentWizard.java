package gaml.compiler.ui.wizards.experiment;

import gama.api.additions.registries.GamaSkillRegistry;

import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.action.ActionVerifier;
import gaml.compiler.ui.wizards.action.EmbeddedActionBody;
import gaml.compiler.ui.wizards.species.AttributeTable;
import gaml.compiler.ui.wizards.species.BooleanFacetField;
import gaml.compiler.ui.wizards.species.DeclarationWizard;
import gaml.compiler.ui.wizards.species.SpeciesDraft;
import gaml.compiler.ui.wizards.species.SpeciesWizard;
import gaml.compiler.ui.wizards.species.WizardWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The Experiment wizard. All panels on one page: an <b>Identity</b> line (name,
 * title, type, parent, virtual), a <b>Capabilities</b> row (the control
 * architecture), a <b>Common</b> block, a <b>type-specific section</b>, the
 * facets the type does not declare (kept as written), and the tabs below,
 * ordered by type:
 * <ul>
 * <li><b>Attributes</b> – the typed attribute editor shared with agents.</li>
 * <li><b>Parameters / Parameters (explored)</b> – the parameters; for batch,
 * the explored ones, moved first.</li>
 * <li><b>Monitors</b> – the monitors of the output section.</li>
 * <li><b>Init</b> – the init body.</li>
 * </ul>
 */
public class ExperimentWizard extends DeclarationWizard<ExperimentDraft> {

	public static final String FIELD = "experiment.field";

	/** Prefix of the message listing the facets the current type does not use. */
	private static final String WARNING = "Kept but not used";
	private static final String INFO = "Define the experiment. Code is verified on Validate and acceptance.";

	/** The init body editor: the embedded GAML editor or a plain text area. */
	protected interface BodyEditor {
		Control control();

		String text();
	}

	private final ExperimentDraft original;
	private final Function<ExperimentDraft, String> validator;
	private final Function<ExperimentDraft, ActionBodyContext> bodyContext;
	private final List<String> typeNames;
	private final Supplier<List<String>> variableNames;
	/** Names of the experiments declared elsewhere in the project, for the {@code parent} facet. */
	private final Supplier<List<String>> experimentNames;

	private List<SpeciesDraft.Facet> facets;
	private final List<ExperimentDraft.Parameter> parameters = new ArrayList<>();
	private final List<ExperimentDraft.Monitor> monitors = new ArrayList<>();
	private String type;
	private SpeciesWizard.FormHost host;

	private Text name;
	private Combo typeCombo;
	/** The facet containers, whose children are rebuilt when the type changes. */
	private Composite commonArea;
	private Composite capabilitiesArea;
	private Group typeArea;
	/** Home of the facets no editor declares (off the type, kept as written). */
	private Composite otherArea;
	private TabFolder tabs;
	private Composite attributesPage;
	private Composite parametersPage;
	private Composite monitorsPage;
	private Composite initPage;

	private AttributeTable attributes;
	private Table parameterTable;
	private Composite parameterDetail;
	private Button removeParameter;
	private Table monitorTable;
	private Composite monitorDetail;
	private Button removeMonitor;
	private Label signature;
	private BodyEditor init;

	private ExperimentDraft result;
	private Set<String> baseline;
	private boolean loading;
	private boolean ready;

	public ExperimentWizard(final Shell shell, final ExperimentDraft draft,
			final Function<ExperimentDraft, String> validator, final List<String> typeNames,
			final Supplier<List<String>> variableNames) {
		this(shell, draft, validator, typeNames, variableNames, null);
	}

	/**
	 * @param bodyContext builds the verification context for a draft (see
	 *                    {@link #standalone}); when null, {@link #validateNow}
	 *                    skips the verification of the experiment
	 */
	public ExperimentWizard(final Shell shell, final ExperimentDraft draft,
			final Function<ExperimentDraft, String> validator, final List<String> typeNames,
			final Supplier<List<String>> variableNames,
			final Function<ExperimentDraft, ActionBodyContext> bodyContext) {
		this(shell, draft, validator, typeNames, variableNames, bodyContext, List::of);
	}

	public ExperimentWizard(final Shell shell, final ExperimentDraft draft,
			final Function<ExperimentDraft, String> validator, final List<String> typeNames,
			final Supplier<List<String>> variableNames,
			final Function<ExperimentDraft, ActionBodyContext> bodyContext,
			final Supplier<List<String>> experimentNames) {
		super(shell);
		this.original = Objects.requireNonNull(draft);
		this.validator = Objects.requireNonNull(validator);
		this.typeNames = List.copyOf(typeNames);
		this.variableNames = Objects.requireNonNull(variableNames);
		this.bodyContext = bodyContext;
		this.experimentNames = Objects.requireNonNull(experimentNames);
		this.type = draft.type();
		this.facets = draft.facets();
		this.parameters.addAll(draft.parameters());
		this.monitors.addAll(draft.monitors());
	}

	/**
	 * Build a body context from a draft alone: a synthetic model around the
	 * declaration, split at the init body.
	 */
	public static ActionBodyContext standalone(final ExperimentDraft draft) {
		final URI uri = URI.createURI("synthetic:/experiment-wizard/.experiment-wizard.gaml");
		final String rendered = render(draft, "\u0000");
		final int at = rendered.indexOf('\u0000');
		return new ActionBodyContext(uri,
				"model experiment_wizard\n\nglobal {\n}\n\n" + rendered.substring(0, at),
				rendered.substring(at + 1));
	}

	/** The complete {@code experiment} declaration the draft denotes. */
	public static String render(final ExperimentDraft draft, final String bodyOverride) {
		final StringBuilder builder = new StringBuilder(draft.header()).append(" {\n");
		for (final SpeciesDraft.Variable variable : draft.variables()) {
			builder.append('\t').append(variable.type()).append(' ').append(variable.name());
			if (!variable.init().isBlank()) {
				builder.append(" <- ").append(variable.init().trim());
			}
			if (!variable.update().isBlank()) {
				builder.append(" update: ").append(variable.update().trim());
			}
			if (!variable.function().isBlank()) {
				builder.append(" -> ").append(variable.function().trim());
			}
			if (!variable.min().isBlank()) {
				builder.append(" min: ").append(variable.min().trim());
			}
			if (!variable.max().isBlank()) {
				builder.append(" max: ").append(variable.max().trim());
			}
			builder.append(";\n");
		}
		for (final ExperimentDraft.Parameter parameter : draft.parameters()) {
			builder.append('\t').append(parameter(parameter)).append('\n');
		}
		final String body = bodyOverride == null ? draft.init() : bodyOverride;
		// A body override always yields an init block; otherwise only a non-blank init does.
		if (bodyOverride != null || !draft.init().isBlank()) {
			builder.append("\tinit {").append(body).append("}\n");
		}
		if (!draft.monitors().isEmpty()) {
			builder.append("\toutput {\n");
			for (final ExperimentDraft.Monitor monitor : draft.monitors()) {
				builder.append("\t\t").append(monitor(monitor)).append('\n');
			}
			builder.append("\t}\n");
		}
		return builder.append("}\n").toString();
	}

	/** One {@code parameter} statement. */
	public static String parameter(final ExperimentDraft.Parameter parameter) {
		final StringBuilder builder =
				new StringBuilder("parameter ").append(ExperimentDraft.quote(parameter.title()))
						.append(" var: ").append(parameter.variable().trim());
		for (final SpeciesDraft.Facet facet : parameter.facets()) {
			builder.append(' ').append(facet.name()).append(": ").append(facet.value().trim());
		}
		return builder.append(';').toString();
	}

	/** One {@code monitor} statement. */
	public static String monitor(final ExperimentDraft.Monitor monitor) {
		final StringBuilder builder =
				new StringBuilder("monitor ").append(ExperimentDraft.quote(monitor.title()))
						.append(" value: ").append(monitor.value().trim());
		for (final SpeciesDraft.Facet facet : monitor.facets()) {
			builder.append(' ').append(facet.name()).append(": ").append(facet.value().trim());
		}
		return builder.append(';').toString();
	}

	@Override
	protected String dialogTitle() {
		return "Experiment";
	}

	@Override
	protected void showFormMessage(final String message) {
		setMessage(message, message != null && message.startsWith(WARNING) ? IMessageProvider.WARNING : IMessageProvider.NONE);
	}

	@Override
	protected void showValidationSuccess() {
		// Keep the persistent inactive-facet warning visible.
		if (readDraft().inactiveFacets().isEmpty()) {
			super.showValidationSuccess();
		}
	}

	@Override
	public Composite createForm(final Composite parent, final SpeciesWizard.FormHost formHost) {
		this.host = Objects.requireNonNull(formHost);
		host.setTitle("Experiment settings");
		host.setMessage(INFO);
		final Composite panel = WizardWidgets.composite(parent, 1);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Identity: the line everyone sees; the type drives the rest of the page.
		final Composite identity = WizardWidgets.row(panel, 10, "Identity");
		identity.setData(FIELD, "Header");
		name = WizardWidgets.textField(identity, "Name", original.name(),
				"Name of the experiment, shown in the interface (any text without quotes).",
				FIELD, "Name", 160);
		facetControl(identity, ExperimentFacet.DECLARED.stream()
				.filter(facet -> facet.name().equals("title")).findFirst().orElseThrow(), 1);
		final List<String> types = new ArrayList<>(ExperimentDraft.TYPES);
		if (!types.contains(type)) {
			types.add(type);
		}
		typeCombo = WizardWidgets.choiceField(identity, "Type", type, types, false,
				"gui: interactive experiment with displays; batch: exploration of the parameters; test: runs tests.",
				FIELD, "Type", 90);
		facetControl(identity, ExperimentFacet.DECLARED.stream()
				.filter(facet -> facet.name().equals("parent")).findFirst().orElseThrow(), 1);
		facetControl(identity, ExperimentFacet.DECLARED.stream()
				.filter(facet -> facet.name().equals("virtual")).findFirst().orElseThrow(), 1);

		// Capabilities: the control architecture.
		capabilitiesArea = WizardWidgets.row(panel, 2, "Capabilities");

		// Common: the cross-cutting block, independent of the type.
		commonArea = WizardWidgets.composite(panel, 6);
		commonArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		commonArea.setData(FIELD, "Common");

		// Type: one section per type, declaring its own widgets.
		typeArea = new Group(panel, SWT.NONE);
		typeArea.setLayout(new GridLayout(4, false));
		typeArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		typeArea.setData(FIELD, "TypeSection");

		// Other: the facets no editor declares for this type, kept as written.
		otherArea = WizardWidgets.composite(panel, 2);
		otherArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		otherArea.setData(FIELD, "Other");

		tabs = new TabFolder(panel, SWT.TOP);
		final GridData tabsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabsData.heightHint = 300;
		tabsData.widthHint = 640;
		tabs.setLayoutData(tabsData);
		tabs.setData(FIELD, "Tabs");

		attributesPage = WizardWidgets.composite(tabs, 1);
		attributes = new AttributeTable(attributesPage, original.variables(), () -> typeNames,
				() -> name.getText().trim(), this::changed);
		attributes.refresh(List.of());
		attributes.control().setData(FIELD, "Attributes");

		parametersPage = createParameters(tabs);
		monitorsPage = createMonitors(tabs);

		initPage = WizardWidgets.composite(tabs, 1);
		signature = new Label(initPage, SWT.WRAP);
		signature.setFont(JFaceResources.getTextFont());
		signature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		signature.setToolTipText("Declaration of the experiment, updated from the fields above.");
		signature.setData(FIELD, "Signature");
		WizardWidgets.accessible(signature, "Signature");
		init = createBodyEditor(initPage, original.init());
		init.control().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		init.control().setData(FIELD, "Init");
		WizardWidgets.accessible(init.control(), "Init");
		final Label closing = new Label(initPage, SWT.NONE);
		closing.setFont(JFaceResources.getTextFont());
		closing.setText("\t}");
		closing.setData(FIELD, "Closing");

		name.addModifyListener(event -> changed());
		typeCombo.addListener(SWT.Selection, event -> {
			type = typeCombo.getItem(typeCombo.getSelectionIndex());
			reorganize();
			changed();
		});
		ready = true;
		reorganize();
		changed();
		return panel;
	}

	/**
	 * Rebuild the type-dependent layout: the type section and the tab order.
	 * Facets the current type does not use stay in the draft and are serialized
	 * as written – only their editor disappears.
	 */
	private void reorganize() {
		renderFacets();
		for (final TabItem item : tabs.getItems()) {
			item.setControl(null);
			item.dispose();
		}
		switch (type) {
			case "test" -> {
				tab("Attributes", attributesPage);
				tab("Init", initPage);
				tab("Parameters", parametersPage);
				tab("Monitors", monitorsPage);
			}
			case "batch" -> {
				// The explored parameters first.
				tab("Parameters (explored)", parametersPage);
				tab("Attributes", attributesPage);
				tab("Init", initPage);
				tab("Monitors", monitorsPage);
			}
			default /* gui */ -> {
				tab("Attributes", attributesPage);
				tab("Parameters", parametersPage);
				tab("Monitors", monitorsPage);
				tab("Init", initPage);
			}
		}
		tabs.setSelection(0);
		showParameter();
		tabs.getParent().layout(true, true);
		// A page shown by a new tab keeps its former size until the folder is resized, so it is sized here.
		tabs.getItem(0).getControl().setBounds(tabs.getClientArea());
	}

	private void tab(final String title, final Composite page) {
		final TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(page);
		item.setData(FIELD, title);
	}

	/**
	 * Render the facet areas from the draft and the current type: the control
	 * architecture, the common block, the type section and, last, the facets of
	 * the draft that none of them handles.
	 */
	private void renderFacets() {
		loading = true;
		try {
			for (final Composite area : List.of(capabilitiesArea, commonArea, typeArea, otherArea)) {
				for (final Control child : area.getChildren()) {
					child.dispose();
				}
			}
			// Facets edited elsewhere, or never shown as their own field.
			final Set<String> handled =
					new HashSet<>(List.of("title", "virtual", "parent", "control", "skills", "schedules", "parallel"));
			facetControl(capabilitiesArea, ExperimentFacet.DECLARED.stream()
					.filter(facet -> facet.name().equals("control")).findFirst().orElseThrow(), 1);
			for (final String flagName : List.of("autorun", "benchmark", "record")) {
				final ExperimentFacet facet = ExperimentFacet.DECLARED.stream()
						.filter(candidate -> candidate.name().equals(flagName)).findFirst().orElseThrow();
				handled.add(flagName);
				facetControl(commonArea, facet, 1);
			}
			for (final ExperimentFacet facet : ExperimentFacet.of("common")) {
				if (!handled.contains(facet.name())) {
					handled.add(facet.name());
					facetControl(commonArea, facet, 1);
				}
			}
			typeArea.setText(switch (type) {
				case "batch" -> "Batch exploration";
				case "test" -> "Test experiment";
				default -> "Interactive (gui) experiment";
			});
			for (final ExperimentFacet facet : ExperimentFacet.of(type)) {
				if (!handled.contains(facet.name())) {
					handled.add(facet.name());
					facetControl(typeArea, facet, 1);
				}
			}
			final Label inactiveMessage = new Label(typeArea, SWT.WRAP);
			inactiveMessage.setText(switch (type) {
				case "batch" -> "The exploration method and its facets are kept as written in the source.";
				case "test" -> "Test experiments run the 'test' blocks they contain (kept as written).";
				default -> "Displays and other outputs are kept as written.";
			});
			inactiveMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
			// Whatever the type does not own, kept as written.
			for (final SpeciesDraft.Facet facet : List.copyOf(facets)) {
				if (!handled.contains(facet.name())) {
					final Optional<ExperimentFacet> declared = ExperimentFacet.DECLARED.stream()
							.filter(candidate -> candidate.name().equals(facet.name()) && candidate.flag())
							.findFirst();
					if (declared.isPresent()) {
						facetControl(otherArea, declared.get(), 1);
						continue;
					}
					final String owner = ExperimentFacet.section(facet.name());
					final String label = facet.name() + (owner == null ? " (other)" : " (" + owner + " only)");
					final String hint = (owner == null
							? "Facet not declared for experiments; kept as written. Clear it to remove it."
							: "Only used by " + owner + " experiments; kept as written. Clear it to remove it.");
					expression(otherArea, label, facet.name(), hint, facet.value(), 1);
				}
			}
			((GridData) otherArea.getLayoutData()).exclude = otherArea.getChildren().length == 0;
		} finally {
			loading = false;
		}
		commonArea.getParent().layout(true, true);
	}

	/** The control architectures a {@code control} value can name (overridable for hosts without the registry). */
	protected List<String> possibleControlNames() {
		return GamaSkillRegistry.INSTANCE.getArchitectureNames().stream().sorted().toList();
	}

	private void facetControl(final Composite parent, final ExperimentFacet facet, final int span) {
		final String current = value(facet.name());
		if ("parent".equals(facet.name()) || "control".equals(facet.name())) {
			// An editable combo of the known values; other values can still be typed.
			final TreeSet<String> choices = new TreeSet<>(
					"parent".equals(facet.name()) ? experimentNames.get() : possibleControlNames());
			choices.add("");
			if (current != null) {
				choices.add(current);
			}
			final String doc = facet.documentation()
					+ ("parent".equals(facet.name())
							? ". Choose an existing experiment, or enter an imported experiment name."
							: ". Choose a registered control architecture.")
					+ " Clear to omit the facet.";
			final Combo field = WizardWidgets.choiceField(parent, facet.name(), current == null ? "" : current,
					List.copyOf(choices), true, doc, FIELD, "facet:" + facet.name(), 160);
			field.addModifyListener(event -> set(facet.name(), field.getText().isBlank() ? null : field.getText()));
		} else if (facet.flag()) {
			// Literal booleans, whose greyed default follows the facet's current default.
			final String effective = ("autorun".equals(facet.name())
					? "Default follows the live auto-run preference." : "");
			literalCheckbox(parent, facet.name(), current,
					() -> facet.defaultValue(facets),
					facet.documentation() + (effective.isEmpty() ? "" : " " + effective),
					"facet:" + facet.name(), value -> set(facet.name(), value));
		} else {
			expression(parent, facet.name(), facet.name(),
					facet.documentation() + " (" + facet.type() + ")"
							+ ("record".equals(facet.name()) ? ". Initial UI expression: false; untouched omitted record remains omitted." : ""),
					// An omitted record is shown as "false"; it is stored only once edited.
					current == null && "record".equals(facet.name()) ? "false" : current, span);
		}
	}

	/**
	 * Literal boolean: a checkbox whose greyed default comes from the fallback;
	 * changes are forwarded unless the form is being rebuilt.
	 */
	private void literalCheckbox(final Composite parent, final String label, final String current,
			final Supplier<Boolean> fallback, final String hint, final String data,
			final Consumer<String> onChange) {
		WizardWidgets.literalBoolean(parent, label, current,
				Boolean.TRUE.equals(fallback.get()), fallback, hint, FIELD, data,
				value -> {
					if (!loading) {
						onChange.accept(value);
					}
				});
	}

	private void expression(final Composite parent, final String label, final String name, final String hint,
			final String current, final int span) {
		final Text field = WizardWidgets.textField(parent, label, current == null ? "" : current, hint, FIELD,
				"facet:" + name, 160);
		((GridData) field.getLayoutData()).horizontalSpan = span;
		field.addModifyListener(event -> set(name, field.getText().isBlank() ? null : field.getText()));
	}

	private String value(final String name) {
		for (final SpeciesDraft.Facet facet : facets) {
			if (facet.name().equals(name)) {
				return facet.value();
			}
		}
		return null;
	}

	private void set(final String name, final String value) {
		if (loading) {
			return;
		}
		facets = ExperimentDraft.withFacet(facets, original.facets(), name, value);
		// Greyed defaults of the other literal booleans may depend on this facet.
		BooleanFacetField.refreshDefaults(commonArea.getParent());
		changed();
	}

	/** The Parameters page: the table, its Add/Remove buttons and the detail form of the selection. */
	private Composite createParameters(final Composite parent) {
		final Composite page = WizardWidgets.composite(parent, 2);
		parameterTable = table(page, "Parameters", "Title", "Variable", "Facets");
		final Composite actions = WizardWidgets.composite(page, 1);
		actions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		final Button add = WizardWidgets.button(actions, "Add", "Add a parameter");
		add.setData(FIELD, "AddParameter");
		removeParameter = WizardWidgets.button(actions, "Remove", "Remove the selected parameter");
		removeParameter.setData(FIELD, "RemoveParameter");
		parameterDetail = WizardWidgets.composite(page, 4);
		parameterDetail.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		parameterDetail.setData(FIELD, "ParameterDetail");

		add.addListener(SWT.Selection, event -> {
			// Seed the variable with the first candidate so the detail form
			// never shows an empty (required) field the user did not fill.
			final List<String> candidates = variables();
			parameters.add(new ExperimentDraft.Parameter("Parameter " + (parameters.size() + 1),
					candidates.isEmpty() ? "" : candidates.get(0), List.of()));
			fill(parameterTable, parameters.size(), this::parameterRow);
			parameterTable.setSelection(parameters.size() - 1);
			showParameter();
			changed();
		});
		removeParameter.addListener(SWT.Selection, event -> {
			final int index = parameterTable.getSelectionIndex();
			if (index < 0) {
				return;
			}
			parameters.remove(index);
			fill(parameterTable, parameters.size(), this::parameterRow);
			if (!parameters.isEmpty()) {
				parameterTable.setSelection(Math.min(index, parameters.size() - 1));
			}
			showParameter();
			changed();
		});
		parameterTable.addListener(SWT.Selection, event -> showParameter());
		fill(parameterTable, parameters.size(), this::parameterRow);
		if (!parameters.isEmpty()) {
			parameterTable.setSelection(0);
		}
		return page;
	}

	private String[] parameterRow(final int index) {
		final ExperimentDraft.Parameter parameter = parameters.get(index);
		return new String[] {parameter.title(), parameter.variable(),
				summary(parameter.facets())};
	}

	/** The variables a parameter may control: the supplied names plus the declared attributes. */
	private List<String> variables() {
		final Set<String> names = new LinkedHashSet<>(variableNames.get());
		for (final SpeciesDraft.Variable variable : attributes.values()) {
			names.add(variable.name());
		}
		return List.copyOf(names);
	}

	private void showParameter() {
		for (final Control child : parameterDetail.getChildren()) {
			child.dispose();
		}
		final int index = parameterTable.getSelectionIndex();
		removeParameter.setEnabled(index >= 0);
		if (index < 0) {
			parameterDetail.getParent().layout(true, true);
			return;
		}
		loading = true;
		try {
			final ExperimentDraft.Parameter parameter = parameters.get(index);
			// Every change of this detail writes the whole parameter back
			// through the table and the draft.
			final Consumer<ExperimentDraft.Parameter> commit = updated -> {
				parameters.set(index, updated);
				row(parameterTable, index, parameterRow(index));
				changed();
			};
			final Text title = detailText(parameterDetail, "Title",
					"Label shown in the interface (plain text).", parameter.title());
			title.addModifyListener(event -> {
				if (!loading) {
					commit.accept(new ExperimentDraft.Parameter(title.getText(), parameters.get(index).variable(),
							parameters.get(index).facets()));
				}
			});
			WizardWidgets.label(parameterDetail, "Variable *", "The variable controlled by the parameter (var:).");
			final Combo variable = new Combo(parameterDetail, SWT.DROP_DOWN);
			variable.setItems(variables().toArray(String[]::new));
			variable.setText(parameter.variable());
			detailLayout(variable, "param:var");
			variable.addModifyListener(event -> {
				if (!loading) {
					commit.accept(new ExperimentDraft.Parameter(parameters.get(index).title(),
							variable.getText().trim(), parameters.get(index).facets()));
				}
			});
			final List<String> fields = "batch".equals(type)
					? List.of("among", "min", "max", "step", "init", "category", "unit")
					: ExperimentFacet.PARAMETER_FIELDS;
			final Function<String, Consumer<String>> bind = name -> value -> {
				final ExperimentDraft.Parameter current = parameters.get(index);
				final List<SpeciesDraft.Facet> previous = index < original.parameters().size()
						? original.parameters().get(index).facets() : List.of();
				commit.accept(new ExperimentDraft.Parameter(current.title(), current.variable(),
						ExperimentDraft.withFacet(current.facets(), previous, name, value)));
			};
			for (final String field : fields) {
				detailFacet(parameterDetail, "param:", field, false, parameter.facet(field), bind.apply(field));
			}
			for (final String flag : ExperimentFacet.PARAMETER_FLAGS) {
				detailFacet(parameterDetail, "param:", flag, true, parameter.facet(flag), bind.apply(flag));
			}
			others(parameterDetail, "param:other", parameter.facets(), fields, ExperimentFacet.PARAMETER_FLAGS);
		} finally {
			loading = false;
		}
		parameterDetail.getParent().layout(true, true);
	}

	private Composite createMonitors(final Composite parent) {
		final Composite page = WizardWidgets.composite(parent, 2);
		monitorTable = table(page, "Monitors", "Title", "Value", "Facets");
		final Composite actions = WizardWidgets.composite(page, 1);
		actions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		final Button add = WizardWidgets.button(actions, "Add", "Add a monitor (in the output section)");
		add.setData(FIELD, "AddMonitor");
		removeMonitor = WizardWidgets.button(actions, "Remove", "Remove the selected monitor");
		removeMonitor.setData(FIELD, "RemoveMonitor");
		monitorDetail = WizardWidgets.composite(page, 4);
		monitorDetail.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		monitorDetail.setData(FIELD, "MonitorDetail");

		add.addListener(SWT.Selection, event -> {
			monitors.add(new ExperimentDraft.Monitor("Monitor " + (monitors.size() + 1), "cycle", List.of()));
			fill(monitorTable, monitors.size(), this::monitorRow);
			monitorTable.setSelection(monitors.size() - 1);
			showMonitor();
			changed();
		});
		removeMonitor.addListener(SWT.Selection, event -> {
			final int index = monitorTable.getSelectionIndex();
			if (index < 0) {
				return;
			}
			monitors.remove(index);
			fill(monitorTable, monitors.size(), this::monitorRow);
			if (!monitors.isEmpty()) {
				monitorTable.setSelection(Math.min(index, monitors.size() - 1));
			}
			showMonitor();
			changed();
		});
		monitorTable.addListener(SWT.Selection, event -> showMonitor());
		fill(monitorTable, monitors.size(), this::monitorRow);
		if (!monitors.isEmpty()) {
			monitorTable.setSelection(0);
		}
		showMonitor();
		return page;
	}

	private String[] monitorRow(final int index) {
		final ExperimentDraft.Monitor monitor = monitors.get(index);
		return new String[] {monitor.title(), monitor.value(), summary(monitor.facets())};
	}

	private void showMonitor() {
		for (final Control child : monitorDetail.getChildren()) {
			child.dispose();
		}
		final int index = monitorTable.getSelectionIndex();
		removeMonitor.setEnabled(index >= 0);
		if (index < 0) {
			monitorDetail.getParent().layout(true, true);
			return;
		}
		loading = true;
		try {
			final ExperimentDraft.Monitor monitor = monitors.get(index);
			// Whole-monitor write-back, same scheme as the parameters.
			final Consumer<ExperimentDraft.Monitor> commit = updated -> {
				monitors.set(index, updated);
				row(monitorTable, index, monitorRow(index));
				changed();
			};
			final Text title = detailText(monitorDetail, "Title",
					"Label shown in the interface (plain text).", monitor.title());
			title.addModifyListener(event -> {
				if (!loading) {
					commit.accept(new ExperimentDraft.Monitor(title.getText(), monitors.get(index).value(),
							monitors.get(index).facets()));
				}
			});
			final Text value = detailText(monitorDetail, "Value *",
					"The expression monitored (value:).", monitor.value());
			value.setData(FIELD, "monitor:value");
			value.addModifyListener(event -> {
				if (!loading) {
					commit.accept(new ExperimentDraft.Monitor(monitors.get(index).title(), value.getText(),
							monitors.get(index).facets()));
				}
			});
			for (final String field : ExperimentFacet.MONITOR_FIELDS) {
				detailFacet(monitorDetail, "monitor:", field, false, monitor.facet(field), text -> {
					final ExperimentDraft.Monitor current = monitors.get(index);
					final List<SpeciesDraft.Facet> previous = index < original.monitors().size()
							? original.monitors().get(index).facets() : List.of();
					commit.accept(new ExperimentDraft.Monitor(current.title(), current.value(),
							ExperimentDraft.withFacet(current.facets(), previous, field, text)));
				});
			}
			others(monitorDetail, "monitor:other", monitor.facets(), ExperimentFacet.MONITOR_FIELDS, List.of());
		} finally {
			loading = false;
		}
		monitorDetail.getParent().layout(true, true);
	}

	/** A labelled text of a parameter/monitor detail form. */
	private Text detailText(final Composite parent, final String label, final String hint,
			final String value) {
		WizardWidgets.label(parent, label, hint);
		final Text field = new Text(parent, SWT.BORDER | SWT.SINGLE);
		field.setText(value);
		field.setToolTipText(hint);
		detailLayout(field, parent == parameterDetail ? "param:title" : "monitor:title");
		return field;
	}

	/** Grid data, field key and accessible name of a detail-form control. */
	private void detailLayout(final Control control, final String data) {
		final GridData layout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layout.widthHint = 160;
		control.setLayoutData(layout);
		control.setData(FIELD, data);
		WizardWidgets.accessible(control, data);
	}

	/** Flags as checkboxes, everything else as an expression field. */
	private void detailFacet(final Composite parent, final String prefix, final String name,
			final boolean flag, final String current, final Consumer<String> onChange) {
		if (flag) {
			if ("slider".equals(name)) {
				literalCheckbox(parent, name, current, () -> Boolean.TRUE,
						"Allows a slider when the parameter has suitable numeric bounds.",
						prefix + name, onChange);
			} else {
				new BooleanFacetField(parent, name, current,
						() -> "slider".equals(name) ? Boolean.TRUE : null, false,
						"slider".equals(name)
								? "Allows a slider when the parameter has suitable numeric bounds."
								: "Read-only status also depends on the target variable's modifiability.",
						FIELD, prefix + name, onChange);
			}
		} else {
			WizardWidgets.label(parent, name, "GAML expression for " + name + ":");
			final Text field = new Text(parent, SWT.BORDER | SWT.SINGLE);
			field.setText(current == null ? "" : current);
			detailLayout(field, prefix + name);
			field.addModifyListener(event -> {
				if (!loading) {
					onChange.accept(field.getText().isBlank() ? null : field.getText());
				}
			});
		}
	}

	/** The facets the typed fields do not cover, summarized in one read-only field. */
	private void others(final Composite parent, final String data, final List<SpeciesDraft.Facet> facets,
			final List<String> fields, final List<String> flags) {
		final List<SpeciesDraft.Facet> rest = facets.stream()
				.filter(facet -> !fields.contains(facet.name()) && !flags.contains(facet.name())).toList();
		if (rest.isEmpty()) {
			return;
		}
		WizardWidgets.label(parent, "Other facets", "Other facets, kept as written (edit them in the source).");
		final Text field = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		field.setText(summary(rest));
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		field.setData(FIELD, data);
	}

	private static String summary(final List<SpeciesDraft.Facet> facets) {
		final StringBuilder builder = new StringBuilder();
		for (final SpeciesDraft.Facet facet : facets) {
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(facet.name()).append(": ").append(facet.value().trim());
		}
		return builder.toString();
	}

	private Table table(final Composite parent, final String name, final String... columns) {
		final Table table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (final String column : columns) {
			final TableColumn created = new TableColumn(table, SWT.NONE);
			created.setText(WizardWidgets.labelText(column));
			created.setWidth(column.equals("Facets") ? 260 : 140);
		}
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 110;
		table.setLayoutData(data);
		table.setData(FIELD, name);
		WizardWidgets.accessible(table, name);
		return table;
	}

	private static void fill(final Table table, final int rows, final Function<Integer, String[]> cells) {
		table.removeAll();
		for (int row = 0; row < rows; row++) {
			final TableItem item = new TableItem(table, SWT.NONE);
			item.setText(cells.apply(row));
		}
	}

	private static void row(final Table table, final int index, final String[] cells) {
		table.getItem(index).setText(cells);
	}

	/**
	 * The init body editor: the embedded GAML action body editor over a
	 * synthetic experiment when available, a plain {@link StyledText} otherwise.
	 */
	protected BodyEditor createBodyEditor(final Composite parent, final String body) {
		try {
			final EmbeddedActionBody embedded = EmbeddedActionBody.create(parent,
					standalone(ExperimentDraft.empty("gui")), body);
			if (embedded != null) {
				return new BodyEditor() {
					@Override
					public Control control() {
						return embedded.control();
					}

					@Override
					public String text() {
						return embedded.text();
					}
				};
			}
		} catch (final RuntimeException | LinkageError exception) {
			// Embedded editor unavailable: the plain text area below.
		}
		final StyledText area = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		area.setText(body);
		area.addModifyListener(event -> changed());
		return new BodyEditor() {
			@Override
			public Control control() {
				return area;
			}

			@Override
			public String text() {
				return area.getText();
			}
		};
	}

	public ExperimentDraft readDraft() {
		final ExperimentDraft draft =
				new ExperimentDraft(name.getText().trim(), type, facets, attributes.values(), init.text(), parameters,
						monitors);
		return draft.equals(original) ? original : draft;
	}

	private void changed() {
		if (!ready || loading) {
			return;
		}
		final ExperimentDraft draft = readDraft();
		signature.setText(signature(draft));
		signature.getParent().layout(new Control[] { signature });
		final String error = draft.validationError();
		host.setErrorMessage(error);
		final List<String> inactive = draft.inactiveFacets();
		host.setMessage(inactive.isEmpty() ? INFO
				: "Kept but not used by " + draft.type() + " experiments: " + String.join(", ", inactive) + ".");
		host.setComplete(error == null);
	}

	/** The live signature of the declaration, shown above the init body. */
	protected String signature(final ExperimentDraft draft) {
		return draft.header() + " {\n" + "\t...\n" + "\tinit {";
	}

	@Override
	public boolean validateNow() {
		final ExperimentDraft draft = readDraft();
		final String[] error = { draft.validationError() };
		if (error[0] == null && bodyContext != null) {
			BusyIndicator.showWhile(name.getDisplay(), () -> error[0] = verify(draft));
		}
		if (error[0] == null) {
			error[0] = validator.apply(draft);
		}
		host.setErrorMessage(error[0]);
		host.setComplete(draft.validationError() == null);
		return error[0] == null;
	}

	/**
	 * Compiles the whole experiment and reports the first problem of the init
	 * body, or else the first problem the original declaration did not have.
	 */
	private String verify(final ExperimentDraft draft) {
		final ActionBodyContext context;
		try {
			context = bodyContext.apply(draft);
		} catch (final RuntimeException exception) {
			return "Cannot build the experiment context: " + exception.getMessage();
		}
		if (context == null) {
			return "Cannot build the experiment context.";
		}
		final List<ActionVerifier.Problem> problems;
		try {
			problems = compile(context, draft.init());
		} catch (final RuntimeException | LinkageError exception) {
			return "Cannot verify the experiment: " + exception.getMessage();
		}
		for (final ActionVerifier.Problem problem : problems) {
			if (problem.inBody()) {
				return "Init: " + problem;
			}
		}
		final Set<String> preexisting = baseline();
		for (final ActionVerifier.Problem problem : problems) {
			if (!preexisting.contains(problem.message())) {
				return problem.toString();
			}
		}
		return null;
	}

	/** Overridable for tests. */
	protected List<ActionVerifier.Problem> compile(final ActionBodyContext context, final String body) {
		return ActionVerifier.verify(context, body);
	}

	private Set<String> baseline() {
		if (baseline != null) {
			return baseline;
		}
		baseline = new HashSet<>();
		try {
			if (original.validationError() == null) {
				final ActionBodyContext context = bodyContext.apply(original);
				if (context != null) {
					for (final ActionVerifier.Problem problem : compile(context, original.init())) {
						if (!problem.inBody()) {
							baseline.add(problem.message());
						}
					}
				}
			}
		} catch (final RuntimeException | LinkageError exception) {
			// No baseline: treat the document as clean.
		}
		return baseline;
	}

	@Override
	public boolean accept() {
		result = null;
		if (readDraft() == original && original.validationError() == null) {
			final String error = validator.apply(original);
			host.setErrorMessage(error);
			if (error != null) {
				return false;
			}
			result = original;
			return true;
		}
		if (!validateNow()) {
			return false;
		}
		result = readDraft();
		return true;
	}

	@Override
	protected void clearResult() {
		result = null;
	}

	@Override
	public ExperimentDraft getResult() {
		return result;
	}
}
