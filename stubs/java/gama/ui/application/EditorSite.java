// Plain stand-in for the workbench's editor site: what an editor part needs to run in a plain Shell, outside a
// running workbench.
package gama.ui.application;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The site of an editor shown in a shell: {@code editor.init(new EditorSite(shell, editor), input)} then
 * {@code editor.createPartControl(composite)}. It gives the shell, the part and its selection provider; it has no
 * page, window, action bars or services (those methods return null or do nothing).
 */
@SuppressWarnings ("deprecation")
public class EditorSite implements IEditorSite {

	private final Shell shell;
	private final IEditorPart part;
	private ISelectionProvider selectionProvider;

	/**
	 * @param shell
	 *            the shell of the editor, parent of its dialogs
	 * @param part
	 *            the editor this site is for
	 */
	public EditorSite(final Shell shell, final IEditorPart part) {
		this.shell = shell;
		this.part = part;
	}

	@Override
	public Shell getShell() { return shell; }

	@Override
	public IWorkbenchPart getPart() { return part; }

	/** @return the class name of the part */
	@Override
	public String getId() { return part.getClass().getName(); }

	@Override
	public ISelectionProvider getSelectionProvider() { return selectionProvider; }

	@Override
	public void setSelectionProvider(final ISelectionProvider provider) { selectionProvider = provider; }

	@Override
	public String getPluginId() { return null; }

	@Override
	public String getRegisteredName() { return null; }

	@Override
	public void registerContextMenu(final String menuId, final MenuManager menuManager,
			final ISelectionProvider provider) {}

	@Override
	public void registerContextMenu(final MenuManager menuManager, final ISelectionProvider provider) {}

	@Override
	public void registerContextMenu(final String menuId, final MenuManager menuManager,
			final ISelectionProvider provider, final boolean includeEditorInput) {}

	@Override
	public void registerContextMenu(final MenuManager menuManager, final ISelectionProvider provider,
			final boolean includeEditorInput) {}

	@Override
	public IKeyBindingService getKeyBindingService() { return null; }

	@Override
	public IEditorActionBarContributor getActionBarContributor() { return null; }

	@Override
	public IActionBars getActionBars() { return null; }

	@Override
	public IWorkbenchPage getPage() { return null; }

	@Override
	public IWorkbenchWindow getWorkbenchWindow() { return null; }

	@Override
	public <T> T getAdapter(final Class<T> adapter) { return null; }

	@Override
	public <T> T getService(final Class<T> api) { return null; }

	@Override
	public boolean hasService(final Class<?> api) { return false; }
}
