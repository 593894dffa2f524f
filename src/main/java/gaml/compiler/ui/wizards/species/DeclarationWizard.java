/*
 * A resizable title-area dialog frame hosts a subclass's form and drives it through a small host
 * adapter. The form is built in createDialogArea and reports title, messages and completeness
 * through the adapter. Completeness enables or disables both Validate and OK. Validate checks the
 * form without closing the dialog, OK closes only when accept succeeds, and Cancel clears the
 * result first. Creation mode must be chosen before the shell exists, because it sets the OK
 * button's label.
 */
package gaml.compiler.ui.wizards.species;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Shared chrome for declaration dialogs using the species form model. */
public abstract class DeclarationWizard<D> extends TitleAreaDialog {

	/**
	 * Offset from CLIENT_ID so buttonPressed can route this id itself instead of passing it to
	 * JFace's standard OK/Cancel handling.
	 */
	public static final int VALIDATE_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * complete starts false, so Validate and OK stay disabled until the form calls
	 * setComplete(true).
	 */
	private boolean creation, complete;

	protected DeclarationWizard(final Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Must be called before creating the dialog's shell. */
	public final void setCreationMode(final boolean creating) {
		// Once the shell exists, the buttons may already be labelled from the old mode, so
		// switching is refused.
		if (getShell() != null)
			throw new IllegalStateException("Select creation mode before creating the dialog.");
		this.creation = creating;
	}

	public final boolean isCreationMode() { return creation; }

	protected abstract String dialogTitle();

	public abstract Composite createForm(Composite parent, SpeciesWizard.FormHost host);

	/** Validates the current form without applying it; true when no error was found. */
	public abstract boolean validateNow();

	/** Commits the form into the result; false keeps the dialog open. */
	public abstract boolean accept();

	public abstract D getResult();

	protected abstract void clearResult();

	private SpeciesWizard.FormHost dialogHost() {
		// Each call from the form is forwarded to this dialog, which lets the form stay unaware of
		// the dialog type.
		return new SpeciesWizard.FormHost() {

			@Override
			public void setTitle(final String title) { DeclarationWizard.this.setTitle(title); }

			@Override
			public void setMessage(final String message) { showFormMessage(message); }

			@Override
			public void setErrorMessage(final String message) { DeclarationWizard.this.setErrorMessage(message); }

			@Override
			public void setComplete(final boolean value) {
				// Stores the flag before refreshing so that updateButtons reads the new value.
				complete = value;
				updateButtons();
			}

			// Packing resizes the shell to the form's new preferred size after the form adds or
			// removes controls.
			@Override
			public void relayout() { getShell().pack(); }
		};
	}

	/**
	 * Overridable hook; showValidationSuccess goes through it, so an override also changes the
	 * success message.
	 */
	protected void showFormMessage(final String message) { setMessage(message); }

	protected void showValidationSuccess() { showFormMessage("No errors found."); }

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText(dialogTitle());
		createForm(area, dialogHost()).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		final Button validate =
				createButton(parent, VALIDATE_ID, "Validate", false);
		validate.setToolTipText("Validate this declaration in its editor context without applying changes.");
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		createButton(parent, OK, creation ? "Create" : "Apply", true);
		// The form is created before the button bar, so setComplete calls made during createForm
		// found no buttons; this applies the stored flag once they exist.
		updateButtons();
	}

	private void updateButtons() {
		for (final int id : new int[] { VALIDATE_ID, OK }) {
			final Button button = getButton(id);
			// Null while the button bar has not been created yet.
			if (button != null) button.setEnabled(complete);
		}
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		if (buttonId == VALIDATE_ID) {
			// The dialog stays open either way; only success produces a message here.
			if (validateNow()) showValidationSuccess();
		} else super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// When accept returns false, super.okPressed is skipped and the dialog stays open with the
		// form intact.
		if (accept()) super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// The result is cleared before closing.
		clearResult();
		super.cancelPressed();
	}
}
