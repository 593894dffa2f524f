package gaml.compiler.ui.wizards.action;

import gaml.compiler.ui.wizards.species.DeclarationWizard;
import gaml.compiler.ui.wizards.species.SpeciesWizard;
import gaml.compiler.ui.wizards.species.WizardWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/** Form-only action wizard. Saving is implemented by the contextual editor workflow. */
public class ActionWizard extends DeclarationWizard<ActionDraft> {

	/** Data key identifying the form fields. */
	private static final String ACTION_FIELD = "action.field";

	/** Data key marking the argument table. */
	private static final String ACTION_ARGUMENTS = "action.arguments";

	/** Minimal editor contract covering both the embedded GAML editor and the plain text fallback. */
	protected interface BodyEditor {
		/** Returns the SWT control used in the form. */
		Control control();

		/** Returns the complete editable text. */
		String text();

		/** Enables and disables editing and interaction. */
		void setEnabled(boolean enabled);

		/** Replaces the complete editable text when the concrete editor supports it. */
		default void setText(final String text) {
			// Only a StyledText control can have its text replaced here. The "Include selection"
			// toggle calls this, so any other editor must override it or that toggle throws.
			if (control() instanceof StyledText styledText) {
				styledText.setText(text);
			} else {
				// Editors that cannot replace their text fail loudly instead of silently keeping
				// the previous mode's body.
				throw new IllegalStateException("The action body editor does not support replacing its text.");
			}
		}
	}

	private final ActionDraft original;
	private final Function<ActionDraft, String> validator;
	private final List<String> typeNames;
	private final Function<ActionDraft, ActionBodyContext> bodyContext;
	private final List<ActionDraft.Argument> arguments = new ArrayList<>();
	private SpeciesWizard.FormHost host;
	private Text name;
	private Combo returnType;
	private Button virtual;
	private Table table;
	private Text argumentName;
	private Combo argumentType;
	private Text argumentDefault;
	private Button remove;
	private Button up;
	private Button down;
	private BodyEditor body;
	private Label bodyLabel;
	private Label signature;
	private Label closing;
	private ActionDraft result;
	/**
	 * Problem messages outside the body that the original draft already had. Null means not yet
	 * computed.
	 */
	private Set<String> baseline;
	/**
	 * True while widgets are filled from the model, so modify events are not written back.
	 */
	private boolean loading;
	/**
	 * Stays false until every widget exists, making changed() a no-op during construction.
	 */
	private boolean ready;
	/** Whether the dialog was opened from a selection able to produce an action. */
	private boolean selectionAvailable;
	/** Checkbox choosing whether the selected statements are moved into the action. */
	private Button includeSelection;
	/** State of that checkbox, kept after the dialog closes and disposes it. */
	private boolean included = true;
	/** Body kept for the mode that moves the selection into the action. */
	private String selectionBody;
	/** Body kept for the mode that creates a separate action. */
	private String separateBody = "";

	/**
	 * Constructs a new field-by-field GAML action editor.
	 *
	 * @param parent parent shell of the dialog.
	 * @param initial initial draft to edit.
	 * @param validator callback receiving `null` when the draft can be saved.
	 * @param typeNames selectable and completable GAML type names.
	 * @param bodyContext builds the action context used to verify the body; a standalone context is used when null.
	 */
	public ActionWizard(final Shell parent, final ActionDraft initial,
			final Function<ActionDraft, String> validator, final List<String> typeNames,
			final Function<ActionDraft, ActionBodyContext> bodyContext) {
		super(parent);
		this.original = Objects.requireNonNull(initial);
		this.validator = Objects.requireNonNull(validator);
		this.typeNames = List.copyOf(typeNames);
		this.bodyContext = bodyContext;
		arguments.addAll(initial.arguments());
		// The initial body belongs to the include-selection mode. The separate-action mode starts
		// with an empty body.
		selectionBody = initial.body();
	}

	/**
	 * Makes the action switch and moved-code behaviour meaningful.
	 *
	 * @param available whether the chosen selection can be moved into a new action.
	 */
	public final void setSelectionExtractionAvailable(final boolean available) {
		// The toolbar width and the extra checkbox are decided in createForm, so this flag must be
		// set before the form is built.
		if (host != null)
			throw new IllegalStateException("Configure selection extraction before creating the form.");
		selectionAvailable = available;
	}

	/**
	 * Reports whether accepting replaces the selection with an action call and moves its code.
	 *
	 * @return true when the statement will become `do ...` and the selected code will be moved.
	 */
	public final boolean isSelectionIncluded() {
		// Before the form exists an available selection counts as included, matching the
		// checkbox's default of true; after the dialog closes the checkbox's last state counts.
		return selectionAvailable && included;
	}

	/** Supplies the shared dialog title. */
	@Override
	protected String dialogTitle() {
		return "Action";
	}

	/** Creates all fields, toolbar commands and the action body editor. */
	@Override
	public Composite createForm(final Composite parent, final SpeciesWizard.FormHost host) {
		this.host = Objects.requireNonNull(host);
		this.host.setTitle("Action settings");
		this.host.setMessage("Define the action signature and its code. Code is verified on Validate and acceptance.");
		final Composite root = composite(parent, 1);
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The selection checkbox needs two more toolbar columns.
		final Composite toolbar = WizardWidgets.row(root, selectionAvailable ? 8 : 6, "Identity");
		name = WizardWidgets.textField(toolbar, "Name", original.name(),
				"Name of the action, used to call it with do or as a function.", ACTION_FIELD, "Name", 160);
		// "action" means no return value and is always offered first. Duplicates are skipped.
		final List<String> typeChoices = new ArrayList<>();
		typeChoices.add("action");
		for (final String type : typeNames)
			if (!typeChoices.contains(type))
				typeChoices.add(type);
		// The original return type is added when missing so the combo can still show it.
		if (!typeChoices.contains(original.returnType()))
			typeChoices.add(original.returnType());
		returnType = WizardWidgets.choiceField(toolbar, "Returns", original.returnType(), typeChoices, true,
				"Type of the returned value. 'action' means that the action returns nothing.", ACTION_FIELD, "Returns",
				130);
		if (selectionAvailable)
			includeSelection = WizardWidgets.checkbox(toolbar, "Include selection", true,
					"Move the selected statements into this action and replace them with a call. Uncheck to leave the selection untouched and create a separate action. Required arguments are passed from caller variables with matching names; defaulted arguments are omitted. A typed action's result is not assigned by the generated do call.",
					ACTION_FIELD, "Include selection");
		virtual = WizardWidgets.checkbox(toolbar, "Virtual", original.virtual(),
				"A virtual action has no code: it must be redefined by the children of its owner. Default: false.",
				ACTION_FIELD, "Virtual");

		createArguments(root);
		bodyLabel = new Label(root, SWT.NONE);
		bodyLabel.setText("Code:");
		bodyLabel.setToolTipText("GAML statements executed by the action. Disabled for virtual actions.");
		signature = new Label(root, SWT.WRAP);
		signature.setFont(JFaceResources.getTextFont());
		signature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		signature.setToolTipText("Declaration of the action, updated from the fields above.");
		signature.setData(ACTION_FIELD, "Signature");
		accessible(signature, "Signature");
		body = createBodyEditor(root, original.body());
		final GridData bodyLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		bodyLayout.heightHint = 220;
		bodyLayout.widthHint = 560;
		body.control().setLayoutData(bodyLayout);
		body.control().setData(ACTION_FIELD, "Code");
		accessible(body.control(), "Code");
		closing = new Label(root, SWT.NONE);
		closing.setFont(JFaceResources.getTextFont());
		closing.setText("}");
		closing.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		closing.setData(ACTION_FIELD, "Closing");

		// Listeners are attached only after every widget exists, since changed() reads all of
		// them.
		name.addModifyListener(e -> changed());
		returnType.addModifyListener(e -> changed());
		virtual.addListener(SWT.Selection, e -> changed());
		if (includeSelection != null)
			// Swaps the body kept for each mode and drops the baseline, whose context depends on the mode.
			includeSelection.addListener(SWT.Selection, e -> {
				included = includeSelection.getSelection();
				if (included) {
					separateBody = body.text();
					body.setText(selectionBody);
				} else {
					selectionBody = body.text();
					body.setText(separateBody);
				}
				// The baseline was computed for the other mode's context and must be rebuilt.
				baseline = null;
				changed();
			});
		// Set before the initial render so the final changed() call updates previews and
		// completion state.
		ready = true;
		renderArguments(arguments.isEmpty() ? -1 : 0);
		changed();
		return root;
	}

	/** Creates the argument list and editable fields for the selected argument. */
	private void createArguments(final Composite parent) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText("Arguments:");
		label.setToolTipText("Arguments passed to the action, in declaration order.");
		final Composite area = composite(parent, 2);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
		table.setData(ACTION_ARGUMENTS, true);
		table.setHeaderVisible(true);
		table.setToolTipText(
				"Arguments in declaration order: Name identifies the argument, Type defines its values and Default provides an optional default value.");
		accessible(table, "Arguments");
		final GridData tableLayout = new GridData(SWT.FILL, SWT.FILL, false, true);
		tableLayout.widthHint = 300;
		tableLayout.heightHint = 110;
		table.setLayoutData(tableLayout);
		for (final String column : List.of("Name", "Type", "Default")) {
			final TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(WizardWidgets.labelText(column));
			tableColumn.setWidth("Default".equals(column) ? 100 : column.equals("Name") ? 110 : 80);
		}
		table.addListener(SWT.Selection, e -> loadSelection());

		final Composite editor = composite(area, 2);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final Composite toolbar = composite(editor, 4);
		((GridLayout) toolbar.getLayout()).marginWidth = 0;
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Button add = button(toolbar, "Add", "Add an argument");
		remove = button(toolbar, "Remove", "Remove the selected argument");
		up = button(toolbar, "Up", "Move the selected argument up");
		down = button(toolbar, "Down", "Move the selected argument down");
		label(editor, "Name", "Argument name.");
		argumentName = new Text(editor, SWT.BORDER | SWT.SINGLE);
		field(argumentName, "Argument name", 150);
		label(editor, "Type", "Argument type; choose or type any GAML type, e.g. list<point>.");
		argumentType = new Combo(editor, SWT.DROP_DOWN);
		argumentType.setItems(typeNames.toArray(String[]::new));
		field(argumentType, "Argument type", 150);
		label(editor, "Default", "Optional GAML expression used when the caller omits this argument.");
		argumentDefault = new Text(editor, SWT.BORDER | SWT.SINGLE);
		field(argumentDefault, "Argument default", 150);

		add.addListener(SWT.Selection, e -> {
			// The new name starts from the argument count plus one and skips taken names. For
			// example, with arg1 and arg3 present it tries arg3, then picks arg4.
			int index = arguments.size() + 1;
			final Set<String> existing = new HashSet<>(arguments.stream().map(ActionDraft.Argument::name).toList());
			while (existing.contains("arg" + index))
				index++;
			arguments.add(new ActionDraft.Argument("arg" + index, "int", ""));
			renderArguments(arguments.size() - 1);
			argumentName.setFocus();
			argumentName.selectAll();
			changed();
		});
		remove.addListener(SWT.Selection, e -> {
			final int index = table.getSelectionIndex();
			if (index < 0)
				return;
			arguments.remove(index);
			// Removing the last row selects the new last row. Removing the only row gives -1, so
			// nothing is selected.
			renderArguments(Math.min(index, arguments.size() - 1));
			changed();
		});
		up.addListener(SWT.Selection, e -> move(-1));
		down.addListener(SWT.Selection, e -> move(1));
		argumentName.addModifyListener(e -> editSelection());
		argumentType.addModifyListener(e -> editSelection());
		argumentDefault.addModifyListener(e -> editSelection());
	}

	/** Moves one selected argument between its neighbours. */
	private void move(final int direction) {
		final int index = table.getSelectionIndex();
		final int target = index + direction;
		// Ignores the move when nothing is selected or the argument is already at that end.
		if (index < 0 || target < 0 || target >= arguments.size())
			return;
		// Index and target are adjacent, so removing and reinserting swaps the argument with its
		// neighbour.
		arguments.add(target, arguments.remove(index));
		renderArguments(target);
		changed();
	}

	/** Rebuilds the table rows and restores the selected argument. */
	private void renderArguments(final int selected) {
		// Kept true while rows are rebuilt so that field listeners never write into a row index
		// during the rebuild.
		loading = true;
		try {
			table.removeAll();
			for (final ActionDraft.Argument argument : arguments)
				new TableItem(table, SWT.NONE).setText(
						new String[] { argument.name(), argument.type(), argument.defaultValue() });
			if (selected >= 0 && selected < arguments.size())
				table.setSelection(selected);
		} finally {
			loading = false;
		}
		// Called after the flag is reset because loadSelection manages loading itself.
		loadSelection();
	}

	/** Loads the selected argument into the three editable fields. */
	private void loadSelection() {
		final int index = table.getSelectionIndex();
		final boolean enabled = index >= 0;
		loading = true;
		try {
			// With no selection the fields are blanked and then disabled below.
			final ActionDraft.Argument current = enabled ? arguments.get(index)
					: new ActionDraft.Argument("", "", "");
			argumentName.setText(current.name());
			argumentType.setText(current.type());
			argumentDefault.setText(current.defaultValue());
		} finally {
			loading = false;
		}
		for (final Control widget : List.of(argumentName, argumentType, argumentDefault, remove))
			widget.setEnabled(enabled);
		// Up needs a row above, which also implies a selection. Down needs a selection that is not
		// the last row.
		up.setEnabled(index > 0);
		down.setEnabled(enabled && index < arguments.size() - 1);
	}

	/** Saves field and combo edits to the selected argument. */
	private void editSelection() {
		// Ignores modify events caused by loadSelection filling the fields.
		if (loading)
			return;
		final int index = table.getSelectionIndex();
		if (index < 0)
			return;
		// Only the name is trimmed. Type and default are stored exactly as typed.
		final ActionDraft.Argument edited = new ActionDraft.Argument(argumentName.getText().trim(),
				argumentType.getText(), argumentDefault.getText());
		arguments.set(index, edited);
		// Only this row is updated, so the table keeps its selection and the field keeps focus.
		table.getItem(index).setText(new String[] { edited.name(), edited.type(), edited.defaultValue() });
		changed();
	}

	/** Creates the embedded GAML editor when available, otherwise a plain styled text. */
	protected BodyEditor createBodyEditor(final Composite parent, final String initialText) {
		// Any runtime or linkage failure, or a null result, falls back to a plain StyledText.
		try {
			final EmbeddedActionBody embedded = EmbeddedActionBody.create(parent,
					ActionBodyContext.standalone(original), initialText);
			if (embedded != null)
				return embedded;
		} catch (final RuntimeException | LinkageError ignored) {
			// Keep a usable text editor rather than breaking plugin UI loading.
		}
		final StyledText text = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setText(initialText);
		return new BodyEditor() {

			@Override
			public Control control() {
				return text;
			}

			@Override
			public String text() {
				return text.getText();
			}

			@Override
			public void setEnabled(final boolean enabled) {
				// Both calls are needed: editable stops typing and enabled greys out the control.
				text.setEditable(enabled);
				text.setEnabled(enabled);
			}
		};
	}

	/** Returns the normalised draft currently represented by the widgets. */
	public ActionDraft readDraft() {
		final ActionDraft edited = new ActionDraft(name.getText().trim(), returnType.getText().trim(),
				virtual.getSelection(), arguments, body.text());
		// Returning the same instance when nothing changed lets accept() detect an untouched draft
		// with ==.
		return edited.equals(original) ? original : edited;
	}

	/** Updates local previews, field-local errors and create/save availability. */
	private void changed() {
		if (!ready)
			return;
		// The body is disabled, not cleared, for virtual actions, and its text is still read into
		// the draft.
		body.setEnabled(!virtual.getSelection());
		bodyLabel.setText(virtual.getSelection() ? "Code (inactive: virtual action):" : "Code:");
		final ActionDraft value = readDraft();
		final String text = signature(value);
		// The closing brace is shown only when the signature opens a block. A subclass may keep
		// the block open for virtual actions.
		final boolean opensBody = text.endsWith("{");
		signature.setText(text);
		closing.setVisible(opensBody);
		((GridData) closing.getLayoutData()).exclude = !opensBody;
		bodyLabel.getParent().layout(new org.eclipse.swt.widgets.Control[] { bodyLabel, signature, closing });
		final String message = value.validationError();
		// Only the draft's own validation runs on each keystroke. Compiling is left to
		// validateNow.
		host.setErrorMessage(message);
		host.setComplete(message == null);
	}

	/** Returns the visible first line for the current fields. */
	protected String signature(final ActionDraft value) {
		return value.virtual() ? value.header() + " virtual: true;" : value.header() + " {";
	}

	/** Verifies the body with a context matching the current fields. */
	@Override
	public boolean validateNow() {
		final ActionDraft value = readDraft();
		// A one-element array so the busy-indicator lambda can store its result.
		final String[] message = { value.validationError() };
		// Virtual actions have no code to compile, and an invalid signature cannot produce a
		// context.
		if (message[0] == null && !value.virtual())
			BusyIndicator.showWhile(name.getDisplay(), () -> message[0] = verify(value));
		if (message[0] == null)
			message[0] = validator.apply(value);
		host.setErrorMessage(message[0]);
		// Completion follows only the local check. A failed verification shows a message but
		// leaves acceptance possible, and acceptance verifies again.
		host.setComplete(value.validationError() == null);
		return message[0] == null;
	}

	/** Verifies against the current contextual document model. */
	private String verify(final ActionDraft value) {
		final ActionBodyContext context;
		try {
			context = context(value);
		} catch (final RuntimeException exception) {
			return "Cannot build the action context: " + exception.getMessage();
		}
		if (context == null)
			return "Cannot build the action context.";
		final List<ActionVerifier.Problem> problems;
		try {
			problems = compile(context, value.body());
		} catch (final RuntimeException | LinkageError exception) {
			return "Cannot verify the code: " + exception.getMessage();
		}
		// Errors inside the body are always reported, even if the original draft had the same
		// message.
		for (final ActionVerifier.Problem problem : problems)
			if (problem.inBody())
				return problem.toString();
		// Problems outside the body are reported only when the original draft did not already
		// produce the same message. This keeps pre-existing document errors from blocking the
		// form.
		final Set<String> errors = baseline();
		for (final ActionVerifier.Problem problem : problems)
			if (!errors.contains(problem.message()))
				return problem.toString();
		return null;
	}

	/** Builds a context supplied by the caller or a standalone context. */
	private ActionBodyContext context(final ActionDraft value) {
		return bodyContext == null ? ActionBodyContext.standalone(value) : bodyContext.apply(value);
	}

	/** Compiles one wrapped body in the supplied context. */
	protected List<ActionVerifier.Problem> compile(final ActionBodyContext context, final String body) {
		return ActionVerifier.verify(context, body);
	}

	/** Compiles the original draft once to distinguish pre-existing errors. */
	private Set<String> baseline() {
		if (baseline != null)
			return baseline;
		// Cached until the include-selection toggle resets it, because the surrounding context
		// depends on that mode.
		baseline = new HashSet<>();
		try {
			// A virtual or locally invalid original yields an empty baseline, so every problem
			// outside the body is then reported.
			final ActionDraft snapshot = original.virtual() || original.validationError() != null
					? null
					: original;
			final ActionBodyContext context = snapshot == null ? null : context(snapshot);
			if (context != null)
				for (final ActionVerifier.Problem problem : compile(context, snapshot.body()))
					if (!problem.inBody())
						baseline.add(problem.message());
		} catch (final RuntimeException | LinkageError ignored) {
			// Conservative fallback: verify the current draft without masking errors.
		}
		return baseline;
	}

	/** Validates and stores the accepted draft only when the caller saves it. */
	@Override
	public boolean accept() {
		// Cleared first so a rejected acceptance never leaves a stale result behind.
		result = null;
		// An unchanged, locally valid draft skips body verification and only asks the caller's
		// validator. This relies on readDraft returning the original instance.
		if (!isCreationMode() && readDraft() == original && original.validationError() == null) {
			final String message = validator.apply(original);
			host.setErrorMessage(message);
			if (message != null)
				return false;
			result = original;
			return true;
		}
		if (!validateNow())
			return false;
		result = readDraft();
		return true;
	}

	@Override
	protected void clearResult() {
		result = null;
	}

	@Override
	public ActionDraft getResult() {
		return result;
	}

	private Composite composite(final Composite parent, final int columns) {
		return WizardWidgets.composite(parent, columns);
	}

	private void label(final Composite parent, final String text, final String help) {
		WizardWidgets.label(parent, text, help);
	}

	private void field(final Control control, final String name, final int width) {
		WizardWidgets.field(control, ACTION_FIELD, name, width);
	}

	private Button button(final Composite parent, final String text, final String help) {
		return WizardWidgets.button(parent, text, help);
	}

	private void accessible(final Control control, final String name) {
		WizardWidgets.accessible(control, name);
	}

}
