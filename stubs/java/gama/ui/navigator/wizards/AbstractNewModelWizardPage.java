// Plain stand-in for the host platform's base page of the new-model wizards: only the default author.
package gama.ui.navigator.wizards;

import org.eclipse.jface.wizard.WizardPage;

/**
 * The base of the pages creating model files.
 */
public abstract class AbstractNewModelWizardPage extends WizardPage {

	/**
	 * @param pageName
	 *            the page name
	 */
	protected AbstractNewModelWizardPage(final String pageName) {
		super(pageName);
	}

	/** @return the name of the user, the default author of new models, or null when unknown */
	public static String getComputerFullName() {
		final String name = System.getProperty("user.name");
		return name == null || name.isBlank() ? null : name;
	}

}
