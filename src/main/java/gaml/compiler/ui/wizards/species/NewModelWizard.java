/*
 * Builds a two-tab wizard page that creates either a new GAML model file or a standalone
 * experiment file in the workspace. ModelPage hosts both tabs: the model tab embeds a
 * SpeciesWizard form that reports its errors and completeness back through a FormHost, and the
 * experiment tab is an ExperimentPage that validates its own fields on every edit.
 * ModelPage.refreshCompleteness shows the error and enables Finish for whichever tab is selected,
 * and performFinish branches on that same selection. Both paths build the file text, create any
 * missing folders and the file inside one container run, then reveal the file and open it in an
 * editor.
 */
package gaml.compiler.ui.wizards.species;

import com.google.inject.Inject;

import gama.api.GAMA;
import gama.ui.navigator.view.contents.ResourceManager;
import gama.ui.navigator.wizards.AbstractNewModelWizardPage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

import javax.lang.model.SourceVersion;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;
import org.eclipse.xtext.parser.IParser;
import org.osgi.framework.Bundle;

/**
 * Wizard for new models and standalone experiments, selected by top-level tabs. Model creation delegates to the
 * {@link SpeciesWizard} form; experiment creation fills the experiment template directly.
 */
public class NewModelWizard extends Wizard implements INewWizard {

	/** The injected GAML parser, used to build the source context of the model form. */
	@Inject
	private IParser parser;
	/**
	 * Kept from init so that initialContainer can propose a folder from what was selected when the
	 * wizard opened.
	 */
	private IStructuredSelection selection;
	private ModelPage page;

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		this.selection = selection;
		setWindowTitle("New model");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		page = new ModelPage();
		addPage(page);
	}

	@Override
	public boolean performCancel() { // Discard the form's pending result.
		// Both checks are needed: page is null if pages were never added, and form stays null
		// until the page control is created.
		if (page != null && page.form != null) { page.form.clearResult(); }
		return true;
	}

	@Override
	public boolean performFinish() {
		// The selected tab decides the path, so a finished experiment never consults the model
		// form.
		if (page.isExperimentSelected()) return createExperiment();
		final SpeciesWizard form = page.form;
		// A refused form keeps the wizard open; accept may itself show what is wrong.
		if (form == null || !form.accept()) return false;
		final ModelLocation location = form.getLocation();
		final String content = ModelSource.newModel(form.getResult(), form.getDocumentation(), "\n");
		// A one-element array lets the runnable hand the created file back, since a lambda cannot
		// assign a local variable.
		final IFile[] created = new IFile[1];
		try {
			// Runs in the UI thread and is not cancelable; checked CoreException must be wrapped
			// in InvocationTargetException to leave the runnable.
			getContainer().run(false, false, monitor -> {
				try {
					final IFile file = createContainer(root(), new Path(location.container()))
							.getFile(new Path(location.fileName()));
					file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, monitor);
					created[0] = file;
				} catch (final CoreException exception) {
					throw new InvocationTargetException(exception);
				}
			});
		} catch (final InvocationTargetException exception) {
			// Showing the underlying cause and returning false keeps the wizard open so the user
			// can change the location.
			page.setErrorMessage(exception.getTargetException().getMessage());
			return false;
		} catch (final InterruptedException exception) {
			return false;
		}
		// Reveal the created file in the navigator and open it in an editor.
		ResourceManager.getInstance().reveal(created[0]);
		GAMA.getGui().getModelsManager().editModel(created[0]);
		return true;
	}

	private boolean createExperiment() {
		// Checks the cached result of the last validate call, so a field edited into an invalid
		// state blocks finishing here as well.
		if (!page.experimentPage.isValid()) return false;
		final ExperimentPage form = page.experimentPage;
		final ModelLocation location = form.location();
		final String content;
		try {
			content = experimentContent(location, form.modelPath(), form.experimentName(),
					form.author(), form.experimentType());
		} catch (final IOException exception) {
			// A missing template or bundle is reported on the experiment tab, and
			// refreshCompleteness pushes that message onto the page.
			form.setErrorMessage(exception.getMessage());
			page.refreshCompleteness();
			return false;
		}
		final IFile[] created = new IFile[1];
		try {
			getContainer().run(false, false, monitor -> {
				try {
					final IFile file = createContainer(root(), new Path(location.container()))
							.getFile(new Path(location.fileName()));
					file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, monitor);
					created[0] = file;
				} catch (final CoreException exception) {
					throw new InvocationTargetException(exception);
				}
			});
		} catch (final InvocationTargetException exception) {
			// Same failure handling as the model path, but the message goes through the experiment
			// form so the tab keeps showing it.
			form.setErrorMessage(exception.getTargetException().getMessage());
			page.refreshCompleteness();
			return false;
		} catch (final InterruptedException exception) {
			return false;
		}
		ResourceManager.getInstance().reveal(created[0]);
		GAMA.getGui().getModelsManager().editModel(created[0]);
		return true;
	}

	private static String experimentContent(final ModelLocation location, final String modelPath,
			final String name, final String author, final String type) throws IOException {
		// Reads the experiment template from the navigator bundle; each missing piece becomes an
		// IOException that the caller shows as an error.
		final Bundle bundle = Platform.getBundle("gama.ui.navigator");
		if (bundle == null) throw new IOException("The GAMA navigator templates are unavailable.");
		final URL entry = bundle.getEntry("/templates/experiment.template.resource");
		if (entry == null) throw new IOException("The experiment template is unavailable.");
		final String template;
		try (InputStream input = entry.openStream();
				Scanner scanner = new Scanner(input, StandardCharsets.UTF_8)) {
			// The \A delimiter makes the first token the entire stream, so the whole template is
			// read at once; an empty resource gives an empty string.
			template = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
		// A blank or no longer existing model path yields no import at all.
		final IResource importedModel = modelPath.isBlank() ? null : root().findMember(new Path(modelPath));
		// The import path is relative to the new file's folder and quoted; for container /p/models
		// and model /p/lib/a.gaml it becomes '../lib/a.gaml'.
		final String importPath = importedModel instanceof IFile
				? "'" + importedModel.getFullPath().makeRelativeTo(new Path(location.container())) + "'"
				: "";
		final String importLine = importPath.isEmpty() ? "" : "model:" + importPath;
		// The full model:$MODEL$ token is replaced before the bare $MODEL$ so that, with no
		// import, the whole model: line disappears instead of leaving an empty model: entry.
		return template
				.replace("$TITLE$", name)
				.replace("$AUTHOR$", author)
				.replace("$DESC$", "")
				.replace("model:$MODEL$", importLine)
				.replace("$MODEL$", importPath)
				.replace("$TYPE$", type.toLowerCase(Locale.ROOT));
	}

	private static IWorkspaceRoot root() {
		return GAMA.getWorkspaceManager().getRoot();
	}

	/**
	 * Creates every missing folder below the project in the first segment, e.g. /p/models/sub
	 * creates models then sub in project p; the project itself is never created, which is why
	 * callers first check that it exists and is open.
	 */
	private static IContainer createContainer(final IWorkspaceRoot root, final IPath path) throws CoreException {
		IContainer current = root.getProject(path.segment(0));
		for (int i = 1; i < path.segmentCount(); i++) {
			final IFolder folder = current.getFolder(new Path(path.segment(i)));
			if (!folder.exists()) folder.create(true, true, null);
			current = folder;
		}
		return current;
	}

	/**
	 * Proposes a container from the selection: a project gives its models folder, e.g. /p/models,
	 * a folder gives itself, a file gives its parent, and no usable selection gives an empty
	 * string.
	 */
	private String initialContainer() {
		final Object selected = selection == null || selection.isEmpty() ? null : selection.getFirstElement();
		final Object resource = selected == null ? null : ResourceManager.getResource(selected);
		if (resource == null) return "";
		if (resource instanceof final IProject project) return project.getFolder("models").getFullPath().toString();
		final IContainer container = resource instanceof IContainer ? (IContainer) resource : ((IResource) resource).getParent();
		return container.getFullPath().toString();
	}

	/**
	 * Tries baseName.gaml, then baseName1.gaml, baseName2.gaml and so on until one does not exist
	 * in the container; if the container is blank or not a folder the first name is returned at
	 * once.
	 */
	private String initialFileName(final String container, final String baseName) {
		final IResource parent = container.isBlank() ? null : root().findMember(new Path(container));
		for (int i = 0;; i++) {
			final String name = baseName + (i == 0 ? "" : String.valueOf(i)) + ".gaml";
			if (!(parent instanceof IContainer c) || !c.getFile(new Path(name)).exists()) return name;
		}
	}

	/** Returns the first default model file name not yet used in the given container. */
	private static String initialFileName(final String container) {
		final IResource parent = container.isBlank() ? null : root().findMember(new Path(container));
		for (int i = 0;; i++) {
			final String name = "New Model" + (i == 0 ? "" : String.valueOf(i)) + ".gaml";
			if (!(parent instanceof IContainer c) || !c.getFile(new Path(name)).exists()) return name;
		}
	}

	/**
	 * Returns null when the location is usable, otherwise the message of the first failing check,
	 * in order: path syntax, project existence, project open, folder kind, file name, clash.
	 */
	static String locationProblem(final IWorkspaceRoot root, final ModelLocation location) {
		final IPath parent = new Path(location.container());
		if (!parent.isValidPath(location.container()) || parent.segmentCount() == 0)
			return "Enter a valid workspace folder path.";
		final IProject project = root.getProject(parent.segment(0));
		if (!project.exists()) return "Project '" + parent.segment(0) + "' does not exist.";
		if (!project.isOpen()) return "Project '" + parent.segment(0) + "' is closed.";
		final IResource member = root.findMember(parent);
		// A missing member passes, because createContainer creates absent folders at finish time;
		// only an existing non-folder resource is refused.
		if (member != null && !(member instanceof IContainer)) return location.container() + " is not a folder.";
		if (!new Path(location.fileName()).isValidSegment(location.fileName()))
			return "Enter a valid file name.";
		return !root.getFile(parent.append(location.fileName())).exists() ? null
				: "A file with the same name already exists.";
	}

	/** Top-level router for the two independent creation forms. */
	private final class ModelPage extends WizardPage {
		/**
		 * The embedded model form; it reports through the FormHost into modelError and
		 * modelComplete.
		 */
		private SpeciesWizard form;
		private ExperimentPage experimentPage;
		/**
		 * Last completeness and error reported by the model form, kept so switching tabs can
		 * restore them without asking the form again.
		 */
		private boolean modelComplete;
		private String modelError;
		private TabFolder tabs;

		ModelPage() {
			super("model");
			setTitle("New model");
			setDescription("Create a model or a standalone experiment.");
			// Finish starts disabled until refreshCompleteness runs at the end of createControl.
			setPageComplete(false);
		}

		@Override
		public void createControl(final Composite parent) {
			tabs = new TabFolder(parent, SWT.TOP);
			tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			final TabItem modelTab = new TabItem(tabs, SWT.NONE);
			modelTab.setText("Model");
			final Composite modelPage = new Composite(tabs, SWT.NONE);
			final GridLayout pageLayout = new GridLayout(1, false);
			pageLayout.marginWidth = 0; pageLayout.marginHeight = 0;
			modelPage.setLayout(pageLayout);
			final String initialContainer = initialContainer();
			final String author = AbstractNewModelWizardPage.getComputerFullName();
			final ModelSource source = ModelSource.creation(parser);
			// The anonymous subclass supplies the workspace folder dialog and reuses
			// locationProblem, so the model tab checks locations with the same rules as the static
			// helper.
			form = new SpeciesWizard(getShell(), SpeciesDraft.empty(), source::validationError, true,
					source.context(), new ModelLocation(initialContainer, initialFileName(initialContainer)),
					true, new ModelDocumentation(author == null ? "" : author, "", "")) {
				@Override protected String browseContainer(final String initial) {
					final ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), root(), false,
							"Select a project or a folder");
					// A cancelled dialog or a multiple selection returns null.
					return dialog.open() == Window.OK && dialog.getResult().length == 1
							? dialog.getResult()[0].toString() : null;
				}
				@Override protected String locationError(final ModelLocation location) {
					return NewModelWizard.locationProblem(root(), location);
				}
			};
			form.setCreationMode(true);
			// The FormHost bridges the form to this page: titles and messages go straight to the
			// page, while errors and completeness are stored first, then refreshCompleteness
			// decides whether the model tab's values are shown.
			form.createForm(modelPage, new SpeciesWizard.FormHost() {
				@Override public void setTitle(final String value) { ModelPage.this.setTitle(value); }
				@Override public void setMessage(final String value) { ModelPage.this.setDescription("Model — " + value); }
				@Override public void setErrorMessage(final String value) {
					modelError = value; refreshCompleteness();
				}
				@Override public void setComplete(final boolean complete) {
					modelComplete = complete; refreshCompleteness();
				}
				// Grows or shrinks the shell height to the preferred height but never narrows it
				// below its current width.
				@Override public void relayout() {
					final Shell shell = getShell();
					final Point preferred = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
					shell.setSize(Math.max(preferred.x, shell.getSize().x), preferred.y);
				}
			}).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			modelTab.setControl(modelPage);
			final TabItem experimentTab = new TabItem(tabs, SWT.NONE);
			experimentTab.setText("Standalone experiment");
			// The experiment form gets this page so that each of its validations can call
			// refreshCompleteness.
			experimentPage = new ExperimentPage(this);
			experimentTab.setControl(experimentPage.createControl(tabs));
			// Switching tabs must recompute the error and Finish state, since they are taken from
			// the newly visible form.
			tabs.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(final SelectionEvent event) {
					refreshCompleteness();
					focusName();
				}
			});
			// The model tab is index 0 and the experiment tab index 1; isExperimentSelected relies
			// on that order.
			tabs.setSelection(modelTab);
			setControl(tabs); refreshCompleteness();
		}

		@Override public void setVisible(final boolean visible) {
			super.setVisible(visible);
			if (visible) focusName();
		}

		private void focusName() {
			if (isExperimentSelected()) {
				if (experimentPage != null) experimentPage.focusName();
			} else if (form != null) form.focusName();
		}

		/**
		 * Before createControl there are no tabs, so the model path is assumed.
		 */
		private boolean isExperimentSelected() { return tabs != null && tabs.getSelectionIndex() == 1; }

		/**
		 * Shows only the selected tab's error and enables Finish from that tab alone, so an
		 * invalid hidden tab never blocks finishing the visible one.
		 */
		private void refreshCompleteness() {
			final boolean experiment = isExperimentSelected();
			setErrorMessage(experiment
					? (experimentPage == null ? null : experimentPage.errorMessage()) : modelError);
			setPageComplete(experiment ? experimentPage != null && experimentPage.isValid() : modelComplete);
		}
	}

	/** Form of the standalone-experiment tab. */
	private final class ExperimentPage {
		private final ModelPage page;
		private Text containerText, fileText, nameText, authorText, modelText;
		/**
		 * Updated by the radio buttons; experimentContent writes it lowercased, giving gui or
		 * headless.
		 */
		private String type = "GUI";
		/**
		 * Null means the fields passed the last validate; it is also the message shown when this
		 * tab is selected.
		 */
		private String errorMessage;

		ExperimentPage(final ModelPage page) { this.page = page; }

		/**
		 * Lays fields on a three-column grid: a label, then either a text with a Browse button or
		 * a text spanning two columns.
		 */
		private Composite createControl(final Composite parent) {
			final Composite container = new Composite(parent, SWT.NONE);
			final GridLayout layout = new GridLayout(3, false);
			layout.marginWidth = 0; container.setLayout(layout);
			final String initialPath = initialContainer();
			addLabel(container, "Container:"); containerText = addText(container, initialPath, 1);
			final Button browse = new Button(container, SWT.PUSH);
			browse.setText("Browse...");
			browse.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(final SelectionEvent event) {
					final ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), root(), false,
							"Select a project or a folder");
					if (dialog.open() == Window.OK && dialog.getResult().length == 1)
						containerText.setText(dialog.getResult()[0].toString());
				}
			});
			addLabel(container, "File name:");
			// Proposes the first free New Experiment.gaml style name in the initial container.
			fileText = addText(container, initialFileName(initialPath, "New Experiment"), 2);
			addLabel(container, "Experiment name:"); nameText = addText(container, "NewExperiment", 2);
			// Derives the experiment name from the file name by dropping .gaml and every
			// non-alphanumeric character, e.g. My Exp.gaml gives MyExp; the lastIndexOf > 0 check
			// needs at least one character before the suffix.
			fileText.addModifyListener(event -> {
				final String value = fileText.getText();
				if (value.lastIndexOf(".gaml") > 0)
					nameText.setText(value.substring(0, value.lastIndexOf(".gaml")).replaceAll("[^\\p{Alnum}]", ""));
			});
			addLabel(container, "Author:"); authorText = addText(container,
					AbstractNewModelWizardPage.getComputerFullName(), 2);
			addLabel(container, "Model to import:"); modelText = addText(container, "", 1);
			// Read-only, so the import path can only be set through the resource dialog.
			modelText.setEditable(false);
			final Button chooseModel = new Button(container, SWT.PUSH); chooseModel.setText("Browse...");
			chooseModel.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(final SelectionEvent event) {
					final FilteredResourcesSelectionDialog dialog = new FilteredResourcesSelectionDialog(
							getShell(), false, root(), IResource.FILE);
					dialog.setInitialPattern("*.gaml");
					dialog.setTitle("Choose a GAML model");
					if (dialog.open() == Window.OK && dialog.getResult().length == 1)
						modelText.setText(((IResource) dialog.getResult()[0]).getFullPath().toString());
				}
			});
			addLabel(container, "Type:");
			final Composite types = new Composite(container, SWT.NONE);
			types.setLayout(new GridLayout(2, false));
			types.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			final Button gui = new Button(types, SWT.RADIO); gui.setText("GUI"); gui.setSelection(true);
			final Button headless = new Button(types, SWT.RADIO); headless.setText("Headless");
			gui.addSelectionListener(new SelectionAdapter() { @Override public void widgetSelected(final SelectionEvent event) {
				if (gui.getSelection()) type = "GUI"; } });
			headless.addSelectionListener(new SelectionAdapter() { @Override public void widgetSelected(
					final SelectionEvent event) { if (headless.getSelection()) type = "Headless"; } });
			// Runs once after all fields exist so the initial error state and Finish button
			// reflect the prefilled values.
			validate();
			return container;
		}

		private void addLabel(final Composite parent, final String value) {
			final Label label = new Label(parent, SWT.RIGHT); label.setText(value);
			label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		}

		/**
		 * Every text revalidates the whole form on each modification; setText runs before the
		 * listener is added, so the prefilled value does not trigger validate.
		 */
		private Text addText(final Composite parent, final String value, final int span) {
			final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
			text.setText(value == null ? "" : value);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
			text.addModifyListener(event -> validate());
			return text;
		}

		private void validate() {
			// Modify events can fire while the form is still being built; nothing is validated
			// before the container field exists.
			if (containerText == null) return;
			final String container = containerText.getText().trim();
			final IPath parent = new Path(container);
			if (container.isEmpty() || !parent.isValidPath(container) || parent.segmentCount() == 0) {
				setErrorMessage("Enter a valid workspace folder path.");
			} else if (!(root().getProject(parent.segment(0)).exists())
					|| !(root().getProject(parent.segment(0)).isOpen())) {
				setErrorMessage("Select an open project or a folder in an open project.");
			} else if (root().findMember(parent) != null && !(root().findMember(parent) instanceof IContainer)) {
				setErrorMessage(container + " is not a folder.");
			} else if (fileText.getText().isBlank() || !new Path(fileText.getText()).isValidSegment(fileText.getText())
					|| !fileText.getText().endsWith(".gaml")) {
				setErrorMessage("Enter a valid file name ending in .gaml.");
			} else if (root().getFile(parent.append(fileText.getText())).exists()) {
				setErrorMessage("A file with the same name already exists.");
			} else if (nameText.getText().isBlank() || !SourceVersion.isName(nameText.getText())) {
				setErrorMessage("Enter a valid experiment name.");
			} else if (authorText.getText().isBlank()) {
				setErrorMessage("Enter an author name.");
			} else if (!modelText.getText().isBlank() && !(root().findMember(new Path(modelText.getText())) instanceof IFile)) {
				setErrorMessage("The selected model file no longer exists.");
			} else setErrorMessage(null);
			// Every validation pushes the new state to the page so the message and Finish button
			// follow the fields immediately.
			page.refreshCompleteness();
		}

		private boolean isValid() { return errorMessage == null; }

		private String errorMessage() { return errorMessage; }

		private void setErrorMessage(final String value) { errorMessage = value; }

		/**
		 * The container is trimmed but the file name is used as typed, matching the file name
		 * checks in validate.
		 */
		private ModelLocation location() {
			return new ModelLocation(containerText.getText().trim(), fileText.getText());
		}

		private String experimentName() { return nameText.getText().trim(); }

		private String author() { return authorText.getText().trim(); }

		private String modelPath() { return modelText.getText().trim(); }

		private String experimentType() { return type; }

		/**
		 * Selecting the whole file name lets typing replace the proposed name at once.
		 */
		private void focusName() {
			if (fileText != null && !fileText.isDisposed()) {
				fileText.setFocus();
				fileText.selectAll();
			}
		}
	}
}
