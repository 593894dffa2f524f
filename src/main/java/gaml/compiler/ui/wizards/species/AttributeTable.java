/*
 * Maintains an editable list of local attributes next to attributes inherited from elsewhere,
 * shown together in one sortable three-column table with an editor panel beside it. The
 * constructor copies the local list and builds the widgets, but rows appear only after refresh
 * supplies the inherited attributes. refresh merges both sources into parallel row lists,
 * renderRows sorts and draws them, and select loads the chosen row into the editor fields. Field
 * edits are written back into the local list through edit, while add, remove and redefine rerun
 * refresh and then the change callback. values returns the locals, including local overrides of
 * inherited attributes.
 */
package gaml.compiler.ui.wizards.species;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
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

import gaml.compiler.ui.wizards.species.SpeciesWizardContext.InheritedAttribute;

/** Shared editor for local and inherited attributes in the species wizard. */
public final class AttributeTable {

	/**
	 * Local attributes being edited; an entry whose name matches an inherited attribute is a local
	 * override of it.
	 */
	private final List<SpeciesDraft.Variable> locals = new ArrayList<>();
	/**
	 * Inherited attributes keyed by name, in the order refresh received them.
	 */
	private final Map<String, InheritedAttribute> inherited = new LinkedHashMap<>();
	/**
	 * Rows in table order, kept parallel to localIndices so the table selection index addresses
	 * both lists.
	 */
	private final List<InheritedAttribute> shown = new ArrayList<>();
	/**
	 * For each row, the index of its entry in locals, or -1 when the row is an inherited attribute
	 * without an override.
	 */
	private final List<Integer> localIndices = new ArrayList<>();
	private final Table table;
	private final Button add, remove, redefine;
	/**
	 * Editor controls keyed by the position of the value among a variable's seven values (name,
	 * type, init, update, function, min, max); key 4 has no entry.
	 */
	private final Map<Integer, Control> fields = new LinkedHashMap<>();
	private final Map<Integer, Label> fieldLabels = new LinkedHashMap<>();
	private final List<String> types;
	private final boolean editBody;
	private final Supplier<String> ownerName;
	private final Runnable onChange;
	private final Composite control;
	/**
	 * loading is set while select fills the fields so their modify events do not write back;
	 * filteringTypes is set while the type list is being narrowed.
	 */
	private boolean loading, filteringTypes;
	/**
	 * -1 keeps rows in refresh order; 0 sorts by Name and 2 by From.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;

	public AttributeTable(final Composite parent, final List<SpeciesDraft.Variable> variables,
			final Supplier<List<String>> typesSupplier, final Supplier<String> ownerSupplier,
			final Runnable changed) {
		// Same as the full constructor with editBody true, so attributes can be added and edited.
		this(parent, variables, typesSupplier, true, ownerSupplier, changed);
	}

	public AttributeTable(final Composite parent, final List<SpeciesDraft.Variable> variables,
			final Supplier<List<String>> typesSupplier, final boolean editBody, final Supplier<String> ownerSupplier,
			final Runnable changed) {
		// The table works on its own list; callers read the edits back through values.
		locals.addAll(variables);
		types = List.copyOf(typesSupplier.get());
		this.editBody = editBody;
		this.ownerName = Objects.requireNonNull(ownerSupplier);
		this.onChange = Objects.requireNonNull(changed);
		final Composite body = composite(parent, 2);
		control = body;
		((GridLayout) body.getLayout()).makeColumnsEqualWidth = false;
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Composite tableHolder = composite(body, 1);
		((GridLayout) tableHolder.getLayout()).marginWidth = 0;
		tableHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		table = new Table(tableHolder,
				SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setData("species.attributes", true);
		table.setHeaderVisible(true);
		table.setToolTipText(
				"Attributes: Name identifies the attribute, Type defines its values, and From identifies its origin.");
		accessible(table, "Attributes");
		final GridData tableData = new GridData(SWT.FILL, SWT.FILL, false, true);
		tableData.widthHint = 300;
		tableData.heightHint = 200;
		table.setLayoutData(tableData);
		for (final var column : List.of("Name", "Type", "From")) {
			final TableColumn tc = new TableColumn(table, SWT.NONE);
			tc.setText(WizardWidgets.labelText(column));
			tc.setToolTipText(switch (column) {
				case "Name" -> "Attribute identifier.";
				case "Type" -> "Type of values stored in the attribute.";
				default -> "Species or skill providing the attribute; Redefined indicates a local override.";
			});
			tc.setWidth("Name".equals(column) ? 125 : "Type".equals(column) ? 75 : 100);
			// Only Name (0) and From (2) are sortable.
			final int columnIndex = table.getColumnCount() - 1;
			if (columnIndex == 0 || columnIndex == 2) {
				tc.setToolTipText(tc.getToolTipText() + " Click to sort; click again to reverse.");
				tc.addListener(SWT.Selection, event -> {
					// A click on a new column sorts ascending, and each further click on the same
					// column flips the direction: Name, Name, From gives ascending, descending,
					// ascending.
					ascending = sortColumn != columnIndex || !ascending;
					sortColumn = columnIndex;
					table.setSortColumn(tc);
					table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);
					// The selected attribute stays selected, found again by name after the
					// reorder.
					renderRows(selected() == null ? "" : selected().variable().name());
				});
			}
		}

		final Composite fieldsPanel = composite(body, 2);
		fieldsPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final Composite buttons = composite(fieldsPanel, 2);
		((GridLayout) buttons.getLayout()).marginWidth = 0;
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		add = action(buttons, "Add...", "Add attribute");
		remove = action(buttons, "Remove", "Remove selected attribute");
		redefine = new Button(fieldsPanel, SWT.CHECK);
		redefine.setText(WizardWidgets.labelText("Redefine"));
		redefine.setToolTipText(
				"Declare a local override of this inherited attribute. Uncheck to use its inherited values.");
		redefine.setData("species.redefine", true);
		redefine.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		final var names = List.of("Name", "Type", "Initial value", "Update", "Function", "Minimum", "Maximum");
		final var descriptions = List.of(
				"Attribute name. Enter an existing name to select that attribute instead of creating a duplicate.",
				"Attribute type. Type its first letters to filter the available types.",
				"GAML expression providing the initial attribute value.",
				"GAML expression recomputing the attribute value on each simulation cycle.", "",
				"Lower bound expression for this int or float attribute.",
				"Upper bound expression for this int or float attribute.");
		for (int i = 0; i < names.size(); i++) {
			final int index = i;
			if (index == 4) {
				// The Function field gets no editor.
				continue;
			}
			final Label label = label(fieldsPanel, names.get(i), descriptions.get(i));
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			// Labels and fields share the value position as key, so key 4 stays absent from both
			// maps.
			fieldLabels.put(index, label);
			final Control field;
			if (i == 1) { // Type: editable combo, filtered by the typed prefix.
				final Combo combo = new Combo(fieldsPanel, SWT.DROP_DOWN | SWT.V_SCROLL);
				combo.setItems(types.toArray(String[]::new));
				combo.addModifyListener(event -> {
					// Typing narrows the list to matching types and stores the text at once;
					// picking from the list is stored through the Selection listener.
					if (!loading && !filteringTypes) {
						filterTypes(combo);
						edit(index, combo.getText());
					}
				});
				combo.addListener(SWT.Selection, event -> edit(index, combo.getText()));
				field = combo;
			} else {
				final Text text = new Text(fieldsPanel, SWT.SINGLE | SWT.BORDER);
				text.addModifyListener(event -> edit(index, text.getText()));
				field = text;
			}
			field.setData("species.attribute.field", i);
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			accessible(field, names.get(i));
			field.setToolTipText(descriptions.get(i));
			fields.put(index, field);
		}

		table.addListener(SWT.Selection, event -> select());
		redefine.addListener(SWT.Selection, event -> {
			// Checking copies the inherited variable into locals as an override starting from the
			// inherited values; unchecking drops the override, so the row shows the inherited
			// values again.
			final InheritedAttribute base = selected();
			if (base == null) {
				return;
			}
			final int local = localIndex(base.variable().name());
			if (redefine.getSelection() && local < 0) {
				locals.add(base.variable());
			} else if (!redefine.getSelection() && local >= 0) {
				locals.remove(local);
			}
			// Rows are rebuilt from the current inherited set so the From column and the
			// row-to-local mapping follow the change.
			refresh(List.copyOf(inherited.values()));
			changed.run();
		});
		add.setEnabled(this.editBody);
		add.addListener(SWT.Selection, event -> {
			String name = "my_attribute";
			int n = 2;
			// Takes the first free name among my_attribute, my_attribute_2, my_attribute_3 and so
			// on, checking both local and inherited names.
			while (localIndex(name) >= 0 || inherited.containsKey(name)) {
				name = "my_attribute_" + n++;
			}
			locals.add(new SpeciesDraft.Variable(name, "float", "", "", "", "", ""));
			refresh(List.copyOf(inherited.values()));
			// The new attribute is the last local; after refresh and any sort, its row is found
			// through localIndices and selected.
			for (int i = 0; i < localIndices.size(); i++) {
				if (localIndices.get(i) == locals.size() - 1) {
					table.setSelection(i);
				}
			}
			select();
			fields.get(0).setFocus();
			changed.run();
		});
		remove.addListener(SWT.Selection, event -> {
			if (selected() == null) {
				return;
			}
			// On a redefined inherited row this removes only the override, so the row remains with
			// its inherited values.
			final int local = localIndices.get(table.getSelectionIndex());
			if (local >= 0) {
				locals.remove(local);
			}
			refresh(List.copyOf(inherited.values()));
			changed.run();
		});
		table.addListener(SWT.KeyDown, event -> {
			// Insert and Delete act like the Add and Remove buttons, but only while those buttons
			// are enabled.
			if (event.keyCode == SWT.INSERT && add.getEnabled()) {
				add.notifyListeners(SWT.Selection, null);
			}
			if (event.keyCode == SWT.DEL && remove.getEnabled()) {
				remove.notifyListeners(SWT.Selection, null);
			}
		});
	}

	private void filterTypes(final Combo combo) {
		filteringTypes = true;
		try {
			WizardWidgets.filterByPrefix(combo, types);
		} finally {
			filteringTypes = false;
		}
	}

	private void updateOrdinalFields(final String type) {
		// Minimum and Maximum are shown only for int or float, ignoring case; exclude drops their
		// grid cells so hidden fields leave no gap.
		final boolean ordinal = "int".equalsIgnoreCase(type) || "float".equalsIgnoreCase(type);
		for (int index = 5; index <= 6; index++) {
			final Label label = fieldLabels.get(index);
			final Control field = fields.get(index);
			label.setVisible(ordinal);
			((GridData) label.getLayoutData()).exclude = !ordinal;
			field.setVisible(ordinal);
			((GridData) field.getLayoutData()).exclude = !ordinal;
		}
		// An open window grows when the shown fields need more room than it has.
		final Shell shell = control.getShell();
		// Only the height grows, it never shrinks, and only once the shell is visible.
		if (shell.isVisible()) {
			final Point size = shell.getSize(), preferred = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			if (preferred.y > size.y) { shell.setSize(size.x, preferred.y); }
		}
		control.layout(true, true);
	}

	/**
	 * Returns the position of the first local with exactly this name, or -1.
	 */
	private int localIndex(final String name) {
		for (int i = 0; i < locals.size(); i++) {
			if (locals.get(i).name().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private InheritedAttribute selected() {
		// Table rows and shown share indices, so the selection index maps straight into shown.
		final int i = table.getSelectionIndex();
		return i < 0 ? null : shown.get(i);
	}

	public void refresh(final List<InheritedAttribute> attributes) {
		final var previous = selected();
		// Remembered by name because the rows are rebuilt and may be reordered.
		final String previousName = previous == null ? "" : previous.variable().name();
		inherited.clear();
		// A later attribute with the same name replaces an earlier one but keeps the earlier
		// position.
		for (final var attribute : attributes) {
			inherited.put(attribute.variable().name(), attribute);
		}
		shown.clear();
		localIndices.clear();
		// Inherited attributes come first, each paired with its override index or -1; locals with
		// no inherited counterpart follow, labelled with the trimmed owner name.
		shown.addAll(inherited.values());
		for (final var attribute : shown) {
			localIndices.add(localIndex(attribute.variable().name()));
		}
		for (int i = 0; i < locals.size(); i++) {
			final var local = locals.get(i);
			if (!inherited.containsKey(local.name())) {
				shown.add(new InheritedAttribute(local, ownerName.get().trim(), true));
				localIndices.add(i);
			}
		}
		renderRows(previousName);
		select();
	}

	private String source(final int row) {
		final var attribute = shown.get(row);
		final int local = localIndices.get(row);
		// "Redefined" when the row has a local entry and its name is also inherited; otherwise the
		// stored origin.
		return local >= 0 && inherited.containsKey(attribute.variable().name()) ? "Redefined" : attribute.origin();
	}

	private void renderRows(final String selectedName) {
		// Sorts a permutation of row positions and applies it to shown and localIndices alike so
		// they stay parallel.
		if (sortColumn >= 0) {
			final var order = new ArrayList<Integer>();
			for (int i = 0; i < shown.size(); i++) {
				order.add(i);
			}
			// Case-insensitive on the chosen column, ties broken by exact name, and reversing
			// flips both keys; names b, A and a sort ascending as A, a, b.
			final Comparator<Integer> comparator = Comparator
					.<Integer, String>comparing(i -> sortColumn == 0 ? shown.get(i).variable().name() : source(i),
							String.CASE_INSENSITIVE_ORDER)
					.thenComparing(i -> shown.get(i).variable().name());
			order.sort(ascending ? comparator : comparator.reversed());
			final var sortedShown = order.stream().map(shown::get).toList();
			final var sortedIndices = order.stream().map(localIndices::get).toList();
			shown.clear();
			shown.addAll(sortedShown);
			localIndices.clear();
			localIndices.addAll(sortedIndices);
		}
		table.removeAll();
		int selectedRow = 0;
		for (int i = 0; i < shown.size(); i++) {
			final var attribute = shown.get(i);
			final int local = localIndices.get(i);
			// Rows with a local entry show the local values, so an override's edited type is
			// displayed.
			final var shownVar = local < 0 ? attribute.variable() : locals.get(local);
			new TableItem(table, SWT.NONE)
					.setText(new String[] { shownVar.name(), shownVar.type(), source(i) });
			// Selects the row with the matching name, the last one if several match, otherwise the
			// first row.
			if (selectedName.equals(shownVar.name())) {
				selectedRow = i;
			}
		}
		if (!shown.isEmpty()) {
			table.setSelection(selectedRow);
		}
	}

	private void select() {
		// Set before any field is written so the modify events raised by setText are ignored by
		// edit and by the type filter.
		loading = true;
		try {
			var attribute = selected();
			boolean inheritedSelected = attribute != null && inherited.containsKey(attribute.variable().name());
			int local = attribute == null ? -1 : localIndices.get(table.getSelectionIndex());
			// Only rows backed by a local entry are editable, and only when editBody allows it.
			boolean editable = editBody && local >= 0;
			redefine.setVisible(inheritedSelected);
			((GridData) redefine.getLayoutData()).exclude = !inheritedSelected;
			redefine.setEnabled(editBody && inheritedSelected && attribute.redefinable());
			redefine.setSelection(inheritedSelected && local >= 0);
			remove.setEnabled(editable);
			// With no selection every field is cleared.
			var variable = attribute == null ? new SpeciesDraft.Variable("", "", "", "", "", "", "")
					: local >= 0 ? locals.get(local) : attribute.variable();
			var values = new String[] { variable.name(), variable.type(),
					variable.init(), variable.update(), variable.function(), variable.min(), variable.max() };
			((Combo) fields.get(1)).setItems(withCurrent(types, values[1]).toArray(String[]::new));
			for (final int i : fields.keySet()) {
				Control field = fields.get(i);
				if (field instanceof Text text) {
					text.setText(values[i]);
				} else if (field instanceof Combo combo) {
					combo.setText(values[i]);
				}
				// On a redefined inherited attribute Name and Type stay locked; only Initial value
				// and the fields after it can change.
				field.setEnabled(editable && (!inheritedSelected || i >= 2));
			}
			updateOrdinalFields(values[1]);
			redefine.getParent().layout(true, true);
		} finally {
			loading = false;
		}
	}

	private void edit(final int index, final String text) {
		if (loading) {
			return;
		}
		final var attribute = selected();
		if (attribute == null) {
			return;
		}
		// Inherited rows without an override are read-only, so the edit is dropped.
		final int local = localIndices.get(table.getSelectionIndex());
		if (local < 0) {
			return;
		}
		if (index == 0) {
			// A name that another row already shows selects that row instead of renaming; the
			// local keeps the last name stored before the match, so typing speed where speed
			// exists stores s, sp, spe, spee and then leaves the local named spee.
			for (int i = 0; i < shown.size(); i++) {
				if (i != table.getSelectionIndex() && table.getItem(i).getText(0).equals(text)) {
					table.setSelection(i);
					table.showSelection();
					select();
					table.setFocus();
					onChange.run();
					return;
				}
			}
		}
		// Rebuilds the variable with only the edited position replaced; Function (4) is carried
		// over unchanged.
		var variable = locals.get(local);
		var values = new String[] { variable.name(), variable.type(),
				variable.init(), variable.update(), variable.function(),
				variable.min(), variable.max() };
		values[index] = text;
		var updated = new SpeciesDraft.Variable(values[0], values[1], values[2], values[3], values[4], values[5],
				values[6]);
		locals.set(local, updated);
		// The row keeps its origin and redefinable flag.
		shown.set(table.getSelectionIndex(),
				new InheritedAttribute(updated, attribute.origin(), attribute.redefinable()));
		// Only the selected row's Name and Type cells are rewritten in place.
		table.getSelection()[0].setText(0, updated.name());
		table.getSelection()[0].setText(1, updated.type());
		// A rename under an active sort redraws all rows so the row moves to its new place and
		// stays selected.
		if (index == 0 && sortColumn >= 0) {
			renderRows(updated.name());
		}
		if (index == 1) {
			updateOrdinalFields(text);
		}
		onChange.run();
	}

	public List<SpeciesDraft.Variable> values() {
		// An unmodifiable copy, local overrides of inherited attributes included.
		return List.copyOf(locals);
	}

	public Composite control() {
		return control;
	}

	private static Composite composite(final Composite parent, final int columns) {
		return WizardWidgets.composite(parent, columns);
	}

	private static Label label(final Composite parent, final String text, final String description) {
		return WizardWidgets.label(parent, text, description);
	}

	private static Button action(final Composite parent, final String text, final String description) {
		return WizardWidgets.button(parent, text, description);
	}

	private static void accessible(final Control control, final String name) {
		WizardWidgets.accessible(control, name);
	}

	/**
	 * Types [int, float] with value string give [int, float, string]; with no selection the empty
	 * value is appended the same way.
	 */
	private static List<String> withCurrent(final List<String> values, final String value) {
		var copy = new ArrayList<>(values);
		if (!copy.contains(value)) {
			copy.add(value);
		}
		return List.copyOf(copy);
	}
}
