/*
 * Edits one boolean facet held as a nullable string, either through a checkbox or through a free
 * GAML expression field. The constructor and refreshDefaults choose the mode from the current
 * default and the stored value: a known default with a literal value gets the checkbox, anything
 * else gets the text field. render rebuilds the children for the chosen mode. User input passes
 * through update, which normalises the value, marks the field edited and hands the value to the
 * consumer.
 */
package gaml.compiler.ui.wizards.species;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class BooleanFacetField extends Composite {
	private final String label;
	private final String fieldProperty;
	private final String fieldKey;
	private final String documentation;
	private final Supplier<Boolean> defaults;
	private final boolean required;
	private final Consumer<String> modified;
	/**
	 * null stands for no value; checkbox mode then shows the default.
	 */
	private String value;
	/**
	 * Set by the first user change; rendering alone never sets it.
	 */
	private boolean edited;
	/**
	 * The default in force at the last render, compared by refreshDefaults to detect a change.
	 */
	private Boolean displayedDefault;

	public BooleanFacetField(final Composite parent, final String label, final String value,
			final Supplier<Boolean> defaults, final boolean required, final String documentation,
			final String fieldProperty, final String fieldKey, final Consumer<String> modified) {
		super(parent, SWT.NONE);
		this.label = label;
		this.value = value;
		this.defaults = defaults;
		this.required = required;
		this.documentation = documentation;
		this.fieldProperty = fieldProperty;
		this.fieldKey = fieldKey;
		this.modified = modified;
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Checkbox mode only when a default exists and the value is null, true or false.
		render(defaults.get() == null || !literal(value));
	}

	public String value() {
		return value;
	}

	public boolean edited() {
		return edited;
	}

	/** Re-renders the fields below parent whose default value has changed since they were drawn. */
	public static void refreshDefaults(final Composite parent) {
		for (final Control child : parent.getChildren()) {
			if (child instanceof BooleanFacetField field) {
				final Boolean current = field.defaults.get();
				// Only fields whose default changed are rebuilt, with the mode chosen afresh, so a
				// field switched to expression mode with a literal value returns to the checkbox.
				if (!Objects.equals(current, field.displayedDefault)) {
					field.render(current == null || !literal(field.value));
					field.getParent().layout(true, true);
				}
			} else if (child instanceof Composite composite) {
				// Recurses into nested composites but never into a field's own children.
				refreshDefaults(composite);
			}
		}
	}

	private static boolean literal(final String value) {
		// Null counts as literal; matching is case-sensitive after trimming, so True is handled as
		// an expression.
		return value == null || "true".equals(value.trim()) || "false".equals(value.trim());
	}

	private void update(final String next) {
		final Boolean defaultValue = defaults.get();
		// Blank input clears the value, and so does a non-required literal equal to the default:
		// with default true, a ticked checkbox gives "true", stored as null, while a required
		// field keeps "true".
		value = next == null || next.isBlank()
				? null
				: !required && defaultValue != null && literal(next)
						&& Boolean.parseBoolean(next.trim()) == defaultValue
								? null
								: next;
		edited = true;
		modified.accept(value);
	}

	private void identify(final Control control, final String role) {
		control.setData(fieldProperty, fieldKey + role);
		WizardWidgets.accessible(control, label + role);
	}

	private void render(final boolean textual) {
		for (final Control child : getChildren()) {
			// Every render disposes all children and rebuilds the field from scratch.
			child.dispose();
		}
		final Boolean defaultValue = defaults.get();
		displayedDefault = defaultValue;
		final String help =
				documentation
						+ (defaultValue == null
								? " No context-independent literal default is assumed; edit a GAML expression, or clear to omit."
								: " Default: " + defaultValue
										+ (required ? ". Required: always written explicitly."
												: ". Edited literals equal to this default are omitted."))
						+ " Expressions are preserved without evaluation.";
		if (textual) {
			// Expression mode: a label and a free text field.
			((GridLayout) getLayout()).numColumns = defaultValue == null ? 2 : 3;
			final Label caption = new Label(this, SWT.NONE);
			caption.setText(WizardWidgets.labelText(label) + (required ? " *" : ""));
			caption.setToolTipText(help);
			final Text text = new Text(this, SWT.SINGLE | SWT.BORDER);
			text.setMessage(label + (required ? " *" : ""));
			text.setText(value == null ? "" : value);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setToolTipText(label + ": " + help);
			identify(text, "");
			// The listener is attached after setText, so filling the field does not count as an
			// edit.
			text.addModifyListener(event -> update(text.getText()));
		} else {
			((GridLayout) getLayout()).numColumns = 2;
			final Button check = new Button(this, SWT.CHECK);
			check.setText(WizardWidgets.labelText(label) + (required ? " *" : ""));
			check.setSelection(
					value == null ? Boolean.TRUE.equals(defaultValue) : Boolean.parseBoolean(value.trim()));
			check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			check.setToolTipText(help);
			identify(check, "");
			check.addListener(SWT.Selection, event -> update(Boolean.toString(check.getSelection())));
		}
		if (defaultValue != null) {
			final Button toggle = new Button(this, SWT.PUSH);
			toggle.setText(textual ? "Checkbox" : "Expression...");
			toggle.setToolTipText(textual
					? "Replace the expression with a literal boolean (initially the default)."
					: "Edit a GAML boolean expression instead of a literal. Opening this field changes nothing.");
			identify(toggle, ":expression");
			toggle.addListener(SWT.Selection, event -> {
				// Leaving expression mode replaces a non-literal expression with the default,
				// which update stores as null unless required; entering expression mode keeps the
				// value.
				if (textual && !literal(value)) {
					update(Boolean.toString(defaults.get()));
				}
				render(!textual);
				getParent().layout(true, true);
				requestLayout();
			});
		}
		layout(true, true);
	}
}
