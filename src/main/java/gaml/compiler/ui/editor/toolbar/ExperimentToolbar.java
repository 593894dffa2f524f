/*
 * Builds the left side of a GAML editor toolbar from a GamlEditorState. Depending on that state,
 * it shows a status button, a row of experiment launch buttons, or one "Run Experiment..." menu
 * button. update stores the state and refreshes at once. Toolbar resizes and changes to the two
 * experiment preferences queue an asynchronous refresh, and a pending flag merges bursts of these
 * into one. Each refresh keeps the first leadingItemCount left items, records the available width
 * and picks a layout. The overflow test measures candidate buttons on a hidden FlatButton against
 * that recorded width.
 */
package gaml.compiler.ui.editor.toolbar;

import gama.api.utils.prefs.GamaPreferences;
import gama.api.utils.prefs.IPreferenceChangeListener;
import gama.ui.shared.controls.FlatButton;
import gama.ui.shared.menus.ExperimentMenu;
import gama.ui.shared.menus.GamaMenu;
import gama.ui.shared.resources.GamaIcon;
import gama.ui.shared.resources.IGamaColors;
import gama.ui.shared.views.toolbar.GamaToolbar2;

import gaml.compiler.ui.editor.GamlEditorState;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Owns the experiment buttons shown in a GAML editor toolbar.
 */
public final class ExperimentToolbar {

    /** Height matching the standard toolbar buttons. */
    private static final int BUTTON_HEIGHT = 20;

    private final GamaToolbar2 toolbar;
    private final Consumer<String> launchExperiment;
    private final Runnable revalidate;
    private final Consumer<URI> openImportedError;
    /**
     * Hidden button that is reused to size each candidate experiment button without adding it to
     * the toolbar.
     */
    private final FlatButton measuringButton;
    private final Display display;

    /**
     * One listener instance is registered on both preferences so that the dispose handler can
     * remove that same object from each.
     */
    private final IPreferenceChangeListener.IPreferenceAfterChangeListener<Boolean> preferenceListener = value ->
            scheduleRefresh();

    private GamlEditorState state;
    /**
     * Count of items at the start of the left toolbar that refresh keeps and buttonsOverflow adds
     * to the width; it stays 0 until set.
     */
    private int leadingItemCount;

    /** Available width at the last render, or -1 when nothing has been rendered. */
    private int renderedWidth = -1;

    /** True while a refresh is scheduled but has not yet run. */
    private final AtomicBoolean refreshPending = new AtomicBoolean();

    public ExperimentToolbar(final GamaToolbar2 toolbar, final Consumer<String> launchExperiment,
            final Runnable revalidate, final Consumer<URI> openImportedError) {
        this.toolbar = Objects.requireNonNull(toolbar);
        this.display = toolbar.getDisplay();
        this.launchExperiment = Objects.requireNonNull(launchExperiment);
        this.revalidate = Objects.requireNonNull(revalidate);
        this.openImportedError = Objects.requireNonNull(openImportedError);
        this.measuringButton = FlatButton.button(toolbar, IGamaColors.OK, "").withHeight(BUTTON_HEIGHT);
        this.measuringButton.setVisible(false);

        // Comparing with renderedWidth ignores resize events that leave the available left width
        // unchanged.
        toolbar.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent event) {
                // Re-evaluate whether the buttons fit when the available width changes.
                if (toolbar.getAvailableLeftWidth() != renderedWidth) { scheduleRefresh(); }
            }
        });
        GamaPreferences.Modeling.EDITOR_EXPERIMENT_MENU.addChangeListener(preferenceListener);
        GamaPreferences.Modeling.EDITOR_COLLAPSE_BUTTONS.addChangeListener(preferenceListener);
        // The preferences are static fields, so without this the listener would stay registered
        // and keep refreshing after the toolbar is gone.
        toolbar.addDisposeListener(e -> {
            GamaPreferences.Modeling.EDITOR_EXPERIMENT_MENU.removeChangeListener(preferenceListener);
            GamaPreferences.Modeling.EDITOR_COLLAPSE_BUTTONS.removeChangeListener(preferenceListener);
        });
    }

    public void setLeadingItemCount(final int leadingItemCount) {
        if (leadingItemCount < 0) throw new IllegalArgumentException("Negative leading item count");
        this.leadingItemCount = leadingItemCount;
    }

    public void update(final GamlEditorState state) {
        this.state = Objects.requireNonNull(state);
        refresh();
    }

    public void refresh() {
        // Before the first update there is no state, so nothing is drawn.
        if (toolbar.isDisposed() || state == null) return;

        // Rebuild the left part while keeping the leading items.
        toolbar.wipe(SWT.LEFT, leadingItemCount);
        // The width is read before any experiment button is added; the resize listener compares
        // against it and buttonsOverflow uses it as the limit.
        renderedWidth = toolbar.getAvailableLeftWidth();

        final var status = state.getStatus();
        // Any non-null status other than the "No experiments defined" message takes the place of
        // the experiment buttons, and clicking it runs revalidate.
        if (status != null && !"No experiments defined".equals(status)) {
            // The dropdown icon marks a button that opens a list of imported errors.
            final var iconName = state.hasImportedErrors() ? "overlays/small.dropdown" : "markers/marker.error";
            final ToolItem button = toolbar.button(state.getColor(), status, GamaIcon.named(iconName).image(),
                    e -> revalidate.run(), BUTTON_HEIGHT, SWT.LEFT);
            if (state.hasImportedErrors()) { bindImportedErrors((FlatButton) button.getControl(), state); }
        } else if (state.isShowingExperiments() && !state.experiments().isEmpty()) {
            // The menu appears when the preference asks for it or when the
            // buttons do not fit anymore.
            if (GamaPreferences.Modeling.EDITOR_EXPERIMENT_MENU.getValue()
                    || (GamaPreferences.Modeling.EDITOR_COLLAPSE_BUTTONS.getValue() && buttonsOverflow())) {
                displayExperimentMenu();
            } else {
                displayExperimentButtons();
            }
        }

        toolbar.normalizeToolbars();
        // Force the toolbar to relayout as its contents have changed.
        toolbar.requestLayout();
    }

    /** Refreshes the toolbar, asynchronously and coalesced with other scheduled refreshes. */
    private void scheduleRefresh() {
        // compareAndSet lets only one asyncExec be queued until it runs; a resize followed by two
        // preference changes yields a single refresh.
        if (display.isDisposed() || !refreshPending.compareAndSet(false, true)) return;
        display.asyncExec(() -> {
            // The flag is cleared before refreshing, so a change that arrives during the refresh
            // queues another one.
            refreshPending.set(false);
            refresh();
        });
    }

    /**
     * @return true when the leading items and the experiment buttons together are wider than the width
     *         available at the last render. Before the first render, buttons are assumed to fit.
     */
    private boolean buttonsOverflow() {
        // A negative width means no render has happened yet, so the buttons are assumed to fit.
        if (renderedWidth < 0) return false;
        var width = 0;
        final var items = toolbar.getToolbar(SWT.LEFT).getItems();
        // Math.min guards against the toolbar holding fewer items than leadingItemCount.
        for (var i = 0; i < Math.min(leadingItemCount, items.length); i++) { width += items[i].getWidth(); }
        // Index i is also used to read the experiment types, so that list must be at least as long
        // as the abbreviations.
        for (var i = 0; i < state.abbreviations().size(); i++) {
            measuringButton.setText(state.abbreviations().get(i));
            measuringButton.setImage(GamaIcon.named(ExperimentMenu.buttonIcon(state.getExperimentTypes().get(i)))
                    .image());
            // Each button adds its measured width plus 4. For example, leading items of 100 and
            // three buttons of 60 give 100 + 3 * 64 = 292, which is then compared with
            // renderedWidth.
            width += measuringButton.computeSize(SWT.DEFAULT, BUTTON_HEIGHT).x + 4;
        }
        return width > renderedWidth;
    }

    private void displayExperimentButtons() {
        for (var i = 0; i < state.experiments().size(); i++) {
            final var exp = state.experiments().get(i);
            final var abbreviation = state.abbreviations().get(i);
            final var type = state.getExperimentTypes().get(i);
            final var item = toolbar.button(IGamaColors.OK, abbreviation,
                    GamaIcon.named(ExperimentMenu.buttonIcon(type)).image(),
                    e -> launchExperiment.accept(exp), BUTTON_HEIGHT, SWT.LEFT);
            // Any type other than "batch" or "record" is described as a regular experiment.
            item.setToolTipText("Executes the " + ("batch".equals(type) ? "batch" : "record".equals(type) ? "record" : "regular") + " experiment named '" + exp + "'");
            // The stored index is 1-based.
            item.setData("index", i + 1);
            item.getControl().setData("exp", exp);
        }
    }

    private void displayExperimentMenu() {
        final GamlEditorState state = this.state;
        final FlatButton button = ((FlatButton) toolbar.menuButton(IGamaColors.OK, "Run Experiment...", SWT.LEFT)
                .getControl()).withHeight(BUTTON_HEIGHT);
        // The entries are built eagerly here, so the menu lists the names, abbreviations and types
        // as they were at this refresh.
        final Menu menu = ExperimentMenu.create(button,
                IntStream.range(0, state.experiments().size())
                        .mapToObj(i -> new ExperimentMenu.Entry(state.experiments().get(i),
                                state.abbreviations().get(i), state.getExperimentTypes().get(i)))
                        .toList(),
                launchExperiment);
        button.setSelectionListener(e -> ExperimentMenu.open(menu, button));
    }

    private void bindImportedErrors(final FlatButton button, final GamlEditorState state) {
        // The popup belongs to the shell rather than to the button, so the dispose listener below
        // disposes it together with the button.
        final var menu = new Menu(toolbar.getShell(), SWT.POP_UP);
        state.getImportedErrors()
                .forEach((label, uri) -> GamaMenu.action(menu, label, e -> openImportedError.accept(uri), null));
        button.addDisposeListener(e -> menu.dispose());
        button.setSelectionListener(e -> {
            // Converting the button's bottom-left corner to display coordinates makes the popup
            // open just below the button.
            menu.setLocation(button.toDisplay(0, button.getSize().y));
            menu.setVisible(true);
        });
    }
}
