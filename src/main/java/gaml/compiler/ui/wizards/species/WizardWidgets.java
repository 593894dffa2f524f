/*
 * Builds the SWT controls that make up the species form, giving each the same layout, tooltip and
 * accessible name. Rows are tagged under the "wizard.section" key, while fields store their role
 * under their section's name as the data key, so callers can later find controls by section and
 * role. Visible texts go through `labelText`, so underscored ids become sentence-case labels.
 * `literalBoolean` adds a checkbox that keeps an existing non-literal expression until edited,
 * then reports either a literal or null through its callback. `filterByPrefix` narrows a combo's
 * items as the user types.
 */
package gaml.compiler.ui.wizards.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class WizardWidgets {

	private WizardWidgets() {
	}

	/** A full-width form row tagged with its section name. */
	public static Composite row(final Composite parent, final int columns, final String name) {
		final var row = composite(parent, columns);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		row.setData("wizard.section", name);
		return row;
	}

	/** Lays out a form field with the given width hint, tags it and names it for accessibility. */
	public static void field(final Control control, final String section, final String role, final int widthHint) {
		// Fields fill the row horizontally but keep a 70-pixel minimum so narrow dialogs do not
		// collapse them.
		final var data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = widthHint;
		data.minimumWidth = 70;
		control.setLayoutData(data);
		// The section name is the data key and the role is its value, unlike `row`, which uses the
		// fixed "wizard.section" key.
		control.setData(section, role);
		accessible(control, labelText(role));
	}

	/** Labelled single-line text field */
	public static Text textField(final Composite row, final String label, final String text, final String help,
		final String section, final String role, final int width) {
		label(row, label, help);
		final var control = new Text(row, SWT.SINGLE | SWT.BORDER);
		control.setText(text);
		control.setToolTipText(help);
		field(control, section, role, width);
		return control;
	}

	public static Combo choiceField(final Composite row, final String label, final String selected,
		final List<String> values, final boolean editable, final String help, final String section, final String role,
		final int width) {
		label(row, label, help);
		// Without SWT.READ_ONLY the combo also accepts free text besides its items.
		final var control = new Combo(row, (editable ? SWT.DROP_DOWN : SWT.DROP_DOWN | SWT.READ_ONLY));
		final var items = new ArrayList<>(values);
		// The selected value is always among the items.
		if (!items.contains(selected)) items.add(selected);
		control.setItems(items.toArray(String[]::new));
		// Appending the selected value first ensures `indexOf` finds it, so `select` never
		// receives -1.
		control.select(items.indexOf(selected));
		control.setToolTipText(help);
		field(control, section, role, width);
		return control;
	}

	public static Button checkbox(final Composite row, final String text, final boolean selected, final String help,
		final String section, final String role) {
		final var button = new Button(row, SWT.CHECK);
		button.setText(labelText(text));
		button.setSelection(selected);
		button.setToolTipText(help);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		button.setData(section, role);
		accessible(button, labelText(text));
		return button;
	}

	/**
	 * A Boolean command source with three visible layers: its fixed syntax default, the context-aware value GAMA uses
	 * when omitted, and the existing expression to preserve until the user edits the source.
	 */
	public static Button literalBoolean(final Composite row, final String text, final String existing,
		final boolean fallback, final Supplier<Boolean> effectiveDefault, final String help,
		final String section, final String role, final Consumer<String> replace) {
		// The effective default is read once for the help text and again on each click, since it
		// can change with other fields.
		final var omissionDefault = effectiveDefault.get();
		final var combinedHelp = help + " Initial UI value: " + fallback + ". Effective omission default: "
			+ (omissionDefault == null ? "inherited/runtime context" : omissionDefault)
			+ (existing != null && !"true".equals(existing.trim()) && !"false".equals(existing.trim())
				? ". Existing expression: " + existing : "")
			+ ". Existing expressions are kept until this checkbox is edited; edits replace them with literals.";
		// The initial state is the fallback unless the existing text is literally "true" or
		// "false", e.g. " x > 0" keeps the fallback while " false " unchecks the box.
		final var control = checkbox(row, text, existing == null ? fallback
			: "true".equals(existing.trim()) || !"false".equals(existing.trim()) && fallback, combinedHelp,
			section, role);
		control.addListener(SWT.Selection, event -> {
			// Omit the value when the selection matches the effective default; otherwise write a literal.
			final var currentDefault = effectiveDefault.get();
			// A null effective default never matches, so the box then always writes a literal;
			// otherwise, e.g. a default of true with the box checked writes null, omitting the
			// value.
			replace.accept(currentDefault != null && control.getSelection() == currentDefault.booleanValue()
				? null : Boolean.toString(control.getSelection()));
		});
		return control;
	}

	/** Composite with the wizard's standard margins and spacing */
	public static Composite composite(final Composite parent, final int columns) {
		final var composite = new Composite(parent, SWT.NONE);
		final var layout = new GridLayout(columns, false);
		layout.marginWidth = 6;
		layout.marginHeight = 4;
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 5;
		composite.setLayout(layout);
		return composite;
	}

	public static Label label(final Composite parent, final String text, final String help) {
		final var result = new Label(parent, SWT.NONE);
		result.setText(labelText(text) + ":");
		result.setToolTipText(help);
		return result;
	}

	public static Button button(final Composite parent, final String text, final String help) {
		final var result = new Button(parent, SWT.PUSH);
		result.setText(labelText(text));
		// At least the standard dialog button width.
		final var data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The GC exists only to read font metrics and is disposed at once to release its native
		// resources.
		final var gc = new GC(result);
		gc.setFont(result.getFont());
		final var standardWidth = Dialog.convertHorizontalDLUsToPixels(gc.getFontMetrics(), IDialogConstants.BUTTON_WIDTH);
		gc.dispose();
		// The hint is the larger of the standard dialog button width and the text's natural width,
		// so short labels still get a full-size button.
		data.widthHint = Math.max(standardWidth, result.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		result.setLayoutData(data);
		result.setToolTipText(help);
		accessible(result, help);
		return result;
	}

	/** Sentence case for visible labels: underscores become spaces and the first letter or digit is capitalized */
	public static String labelText(final String text) {
		// Null and empty input are returned unchanged.
		if (text == null || text.isEmpty()) return text;
		final var value = text.replace('_', ' ');
		int start = 0;
		while (start < value.length() && !Character.isLetterOrDigit(value.charAt(start))) start++;
		// Text with no letter or digit, e.g. "__", which becomes two spaces, is returned after
		// underscore replacement only.
		if (start == value.length()) return value;
		// Only the first letter or digit is uppercased and the rest is kept, e.g. "_my_var" gives
		// " My var".
		return value.substring(0, start) + Character.toUpperCase(value.charAt(start)) + value.substring(start + 1);
	}

	public static void accessible(final Control control, final String text) {
		// The listener always reports the given text as the control's name, overriding what
		// assistive tools would read otherwise.
		control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override public void getName(final AccessibleEvent event) {
				event.result = text;
			}
		});
	}

	/**
	 * Restricts a combo to values starting with its current text.
	 */
	public static void filterByPrefix(final Combo combo, final List<String> allValues) {
		final var typed = combo.getText();
		final var prefix = typed.toLowerCase(Locale.ROOT);
		// Matching ignores case in the root locale, e.g. typing "Ag" keeps "agent" and "agent_x".
		final var matches = allValues.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
		combo.setItems(matches.toArray(String[]::new));
		// Replacing the items can clear an editable combo's text, so the typed text is restored
		// and the caret put at its end.
		combo.setText(typed);
		combo.setSelection(new Point(typed.length(), typed.length()));
		// The drop-down opens only when something was typed and at least one value matches.
		if (!typed.isBlank() && !matches.isEmpty()) combo.setListVisible(true);
	}
}
