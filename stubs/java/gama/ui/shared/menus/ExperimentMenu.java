// Plain stand-in for the host platform's experiment menu: the pop-up menu of a "Run Experiment..."
// button, one item per experiment, and the icon names of the experiment types.
package gama.ui.shared.menus;

import gama.ui.shared.controls.FlatButton;
import gama.ui.shared.resources.GamaIcon;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

/**
 * The menu listing the experiments of a model.
 */
public final class ExperimentMenu {

	/**
	 * One experiment of the menu.
	 *
	 * @param name
	 *            the name of the experiment, given to the launcher
	 * @param abbreviation
	 *            its short name
	 * @param type
	 *            its type ({@code gui}, {@code batch}, {@code record}...)
	 */
	public record Entry(String name, String abbreviation, String type) {

		/** The name is required. */
		public Entry {
			Objects.requireNonNull(name);
		}
	}

	private ExperimentMenu() {}

	/**
	 * @param type
	 *            an experiment type
	 * @return the name of the icon of the experiments of that type
	 */
	public static String buttonIcon(final String type) {
		return switch (type == null ? "" : type) {
			case "batch" -> "experiments/experiment.batch";
			case "record" -> "experiments/experiment.record";
			case "test" -> "experiments/experiment.test";
			default -> "experiments/experiment.gui";
		};
	}

	/**
	 * Makes the pop-up menu of a button: one item per experiment, whose selection gives the experiment's name to the
	 * launcher. The menu is also the button's context menu ({@code button.getMenu()}) and is disposed with it.
	 *
	 * @param button
	 *            the button that opens the menu
	 * @param entries
	 *            the experiments
	 * @param launcher
	 *            launches an experiment by name
	 * @return the menu
	 */
	public static Menu create(final FlatButton button, final List<Entry> entries, final Consumer<String> launcher) {
		final Menu menu = new Menu(button);
		for (final Entry entry : entries) {
			GamaMenu.action(menu, entry.name(), event -> launcher.accept(entry.name()),
					GamaIcon.named(buttonIcon(entry.type())).image()).setData("exp", entry.name());
		}
		button.setMenu(menu);
		button.addDisposeListener(event -> menu.dispose());
		return menu;
	}

	/**
	 * Shows the menu below the button.
	 *
	 * @param menu
	 *            the menu
	 * @param button
	 *            the button
	 */
	public static void open(final Menu menu, final FlatButton button) {
		if (menu.isDisposed() || button.isDisposed()) return;
		menu.setLocation(button.toDisplay(0, button.getSize().y));
		menu.setVisible(true);
	}

}
