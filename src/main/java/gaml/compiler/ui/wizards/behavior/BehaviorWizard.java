package gaml.compiler.ui.wizards.behavior;

import gaml.compiler.ui.wizards.action.ActionBodyContext;
import gaml.compiler.ui.wizards.action.ActionVerifier;
import gaml.compiler.ui.wizards.action.EmbeddedActionBody;
import gaml.compiler.ui.wizards.species.BooleanFacetField;
import gaml.compiler.ui.wizards.species.DeclarationWizard;
import gaml.compiler.ui.wizards.species.SpeciesDraft;
import gaml.compiler.ui.wizards.species.SpeciesWizard;
import gaml.compiler.ui.wizards.species.WizardWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard for a single behavior declaration: its kind, name, facets and code.
 */
public class BehaviorWizard extends DeclarationWizard<BehaviorDraft> {

	/** Widget data key identifying the form fields. */
	public static final String FIELD = "behavior.field";

	/** The behavior being edited. Never modified. */
	private final BehaviorDraft original;
	/** Kinds the kind selector offers (the original kind plus its allowed conversions). */
	private final List<BehaviorKind> kinds;
	/** Verifies the user-intended draft before the wizard may finish. */
	private final Function<BehaviorDraft, String> validator;
	/** Supplies the source context used to verify the code; null for a standalone context. */
	private final Function<BehaviorDraft, ActionBodyContext> bodyContext;

	// The form state: kind, identity, the facet map and the body.
	private final List<SpeciesDraft.Facet> facets = new ArrayList<>();
	/** Facet editor controls by facet name. */
	private final Map<String, Control> facetControls = new LinkedHashMap<>();
	/**
	 * Currently selected kind. It starts as the original kind and follows the kind selector.
	 */
	private BehaviorKind kind;

	// The form widgets.
	private SpeciesWizard.FormHost host;
	private Combo kindCombo;
	private Text name;
	private Composite facetArea;
	private BodyEditor body;
	private Label bodyLabel;
	private Label signature;
	private Label closing;

	/**
	 * Null until accept() succeeds, and cleared again by clearResult().
	 */
	private BehaviorDraft result;
	/**
	 * Messages of problems outside the body that the original behavior already has. Computed on
	 * first use and then cached for the life of the wizard.
	 */
	private Set<String> baseline;
	/** True while the facet rows are rebuilt (suppresses re-entrant listeners). */
	private boolean loading;
	/** True once the form is composed and the first update has run. */
	private boolean ready;

	public BehaviorWizard(final Shell shell, final BehaviorDraft draft, final Function<BehaviorDraft, String> validator,
		final Function<BehaviorDraft, ActionBodyContext> bodyContext) {
		// Passes the kind's own conversions, so the selector offers the original kind plus every
		// kind it can convert to.
		this(shell, draft, draft.kind().convertibleKinds(), validator, bodyContext);
	}

	public BehaviorWizard(final Shell shell, final BehaviorDraft draft, final Set<BehaviorKind> convertible,
		final Function<BehaviorDraft, String> validator, final Function<BehaviorDraft, ActionBodyContext> bodyContext) {
		super(shell);
		this.original = Objects.requireNonNull(draft);
		final List<BehaviorKind> allowed = new ArrayList<>();
		// Kinds are kept in enum order. The original kind is always included, so the list is never
		// empty. Any other kind must be in both the caller's set and the original kind's own
		// conversions.
		for (final BehaviorKind candidate : BehaviorKind.values())
			if (candidate == draft.kind() || convertible.contains(candidate) && draft.kind().convertibleKinds().contains(candidate))
				allowed.add(candidate);
		// The selector items are built from this list in the same order, so a selection index maps
		// directly to an entry here.
		this.kinds = List.copyOf(allowed);
		this.validator = Objects.requireNonNull(validator);
		this.bodyContext = bodyContext;
		this.kind = draft.kind();
		facets.addAll(draft.facets());
	}

	/**
	 * Source context placing the behavior in the global block of a synthetic model.
	 */
	public static ActionBodyContext standalone(final BehaviorDraft draft) {
		// The body is placed inside the global block of a fixed synthetic model. For a kind
		// without a body, the header ends with ";" and the suffix is empty. For a kind with a
		// body, the prefix ends with the header plus " {" and the suffix "}\n}\n" closes both the
		// body and global.
		final URI uri = URI.createURI("synthetic:/behavior-wizard/.behavior-wizard.gaml");
		final String prefix = "model behavior_wizard\n\nglobal {\n\t";
		if (!draft.kind().hasBody())
			return new ActionBodyContext(uri, prefix + draft.header() + ";\n}\n", "");
		return new ActionBodyContext(uri, prefix + draft.header() + " {", "}\n}\n");
	}

	@Override
	protected String dialogTitle() { return editorTitle(); }

	@Override
	public Composite createForm(final Composite parent, final SpeciesWizard.FormHost formHost) {
		host = Objects.requireNonNull(formHost);
		host.setTitle(editorTitle());
		host.setMessage("Define the " + (BehaviorKind.LIFECYCLE.contains(kind) ? "reflex, init or abort" : kind.keyword())
			+ ", its facets and its code. Code is verified on Validate and acceptance.");
		final Composite root = WizardWidgets.composite(parent, 1);
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Identity: name, kind and, for lifecycle blocks, the when condition.
		final boolean lifecycle = BehaviorKind.LIFECYCLE.contains(kind);
		// A lifecycle row needs extra columns for the When field.
		final Composite identity = WizardWidgets.row(root, lifecycle ? 6 : 4, "Identity");
		name = WizardWidgets.textField(identity, "Name", original.name(),
			"Name of the behavior; optional for reflexes, init, abort, plans, perceives and rules.",
			FIELD, "Name", 180);
		kindCombo = WizardWidgets.choiceField(identity, "Kind", kind.keyword(),
			kinds.stream().map(BehaviorKind::keyword).toList(), false,
			lifecycle ? "Lifecycle declaration: reflex, init or abort." : "This editor only edits "
				+ kind.keyword() + " declarations.", FIELD, "Kind", 110);
		kindCombo.setEnabled(kinds.size() > 1);
		if (lifecycle) {
			final Text whenField = WizardWidgets.textField(identity, "When",
				value("when") == null ? "true" : value("when"),
				"Boolean GAML condition. Default: true (unconditional). An edited true or empty value omits the facet.",
				FIELD, "facet:when", 260);
			// A blank value or a literal true removes the facet, so the default is never written
			// out. Any other text is stored as typed.
			whenField.addModifyListener(e -> {
				final String text = whenField.getText();
				set("when", text.isBlank() || "true".equals(text.trim()) ? null : text);
			});
		}

		// Facets: the catalog facet drives the control (checkbox for boolean
		// facets, expression for the rest). Facets absent from the kind catalog
		// are kept as expression fields.
		final Label facetsLabel = new Label(root, SWT.NONE);
		facetsLabel.setText("Facets:");
		facetsLabel.setToolTipText("Facets declared by the compiler for this kind of behavior.");
		facetArea = WizardWidgets.composite(root, 2);
		facetArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		facetArea.setData(FIELD, "Facets");

		bodyLabel = new Label(root, SWT.NONE);
		bodyLabel.setText("Code:");
		signature = new Label(root, SWT.WRAP);
		signature.setFont(JFaceResources.getTextFont());
		signature.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		signature.setToolTipText("Declaration of the behavior, updated from the fields above.");
		signature.setData(FIELD, "Signature");
		WizardWidgets.accessible(signature, "Signature");

		body = createBodyEditor(root, original.body());
		final GridData bodyData = new GridData(SWT.FILL, SWT.FILL, true, true);
		bodyData.heightHint = 220;
		bodyData.widthHint = 560;
		body.control().setLayoutData(bodyData);
		body.control().setData(FIELD, "Code");
		WizardWidgets.accessible(body.control(), "Code");
		closing = new Label(root, SWT.NONE);
		closing.setFont(JFaceResources.getTextFont());
		closing.setText("}");
		closing.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		closing.setData(FIELD, "Closing");

		name.addModifyListener(e -> changed());
		// The selection index is valid for kinds because the items were built from that list.
		kindCombo.addListener(SWT.Selection, e -> {
			kind = kinds.get(kindCombo.getSelectionIndex());
			renderFacets();
			changed();
		});
		// Must be set before the first renderFacets/changed. Until then changed() returns early
		// because the widgets do not exist yet.
		ready = true;
		renderFacets();
		changed();
		return root;
	}

	private String editorTitle() {
		if (BehaviorKind.LIFECYCLE.contains(original.kind()))
			return "Reflex Editor";
		final String keyword = original.kind().keyword();
		return Character.toUpperCase(keyword.charAt(0)) + keyword.substring(1) + " Editor";
	}

	/**
	 * Rebuilds the facet rows for the current kind, driven by the catalog:
	 * boolean facets render as checkboxes, other catalog facets as expression
	 * fields, and facets not declared for the kind as trailing expression fields.
	 */
	private void renderFacets() {
		// Building rows assigns initial texts, which can fire modify listeners. While loading,
		// set() ignores them, so rendering never alters the facet list.
		loading = true;
		try {
			for (final Control child : facetArea.getChildren())
				child.dispose();
			facetControls.clear();
			final List<BehaviorFacet> catalog = BehaviorFacet.of(kind);
			// "when" is recorded as declared even when it is skipped below, so it is not listed
			// again as an "other" facet.
			final Set<String> declared = new HashSet<>();
			for (final BehaviorFacet facet : catalog) {
				declared.add(facet.name());
				// A lifecycle keeps its "when" facet in the field above this grid.
				if (BehaviorKind.LIFECYCLE.contains(kind) && "when".equals(facet.name()))
					continue;
				final String current = value(facet.name());
				if (facet.bool()) {
					final BooleanFacetField field = new BooleanFacetField(facetArea, facet.name(), current,
						() -> facet.defaultValue(kind), facet.required(),
						facet.documentation() + (
							"finished_when".equals(facet.name()) ?
								" Omitting this condition is distinct from supplying a literal condition." : ""),
						FIELD, "facet:" + facet.name(), value -> set(facet.name(), value));
					facetControls.put(facet.name(), field);
				} else {
					expression(facet.name() + (facet.required() ? " *" : ""), facet.name(),
						facet.documentation() + (facet.type().isEmpty() ? "" : " (" + facet.type() + ")"),
						current);
				}
			}
			// Facets in the block that the kind does not declare stay editable so
			// the block remains verbatim until the user removes them.
			for (final SpeciesDraft.Facet facet : List.copyOf(facets))
				if (!declared.contains(facet.name()))
					expression(facet.name() + " (other)", facet.name(),
						"Facet not declared for " + kind.keyword() + "; kept as written. Clear it to remove it.",
						facet.value());
		} finally {
			loading = false;
		}
		// The number of rows changes with the kind, so the whole form is laid out again.
		facetArea.getParent().layout(true, true);
	}

	/** An expression facet row; clearing its field removes the facet. */
	private void expression(final String label, final String facetName, final String documentation, final String initial) {
		final Text field = WizardWidgets.textField(facetArea, label, initial == null ? "" : initial, documentation,
			FIELD, "facet:" + facetName, 260);
		field.addModifyListener(e -> set(facetName, field.getText().isBlank() ? null : field.getText()));
		facetControls.put(facetName, field);
	}

	/** The value of a facet, or null when not defined. */
	private String value(final String facetName) {
		// Returns the first facet with this name.
		for (final SpeciesDraft.Facet facet : facets)
			if (facet.name().equals(facetName))
				return facet.value();
		return null;
	}

	/**
	 * Sets (null clears) a facet. A value equal to the original up to surrounding
	 * whitespace keeps the original text, and a re-added original facet goes back
	 * after the original facets that preceded it.
	 */
	private void set(final String facetName, final String newValue) {
		if (loading)
			return;
		final String originalValue = original.facet(facetName);
		// If the new value equals the original up to surrounding whitespace, the original text is
		// kept, so a whitespace-only edit does not change the draft. For example, with an original
		// of " 10 ", typing "10" stores " 10 ".
		final String effective = newValue == null || originalValue == null || !newValue.trim().equals(originalValue.trim())
			? newValue : originalValue;
		// Last position of the facet in the current list, or -1.
		int index = -1;
		for (int j = 0; j < facets.size(); j++)
			if (facets.get(j).name().equals(facetName))
				index = j;
		if (effective == null) {
			if (index >= 0)
				facets.remove(index);
		} else if (index >= 0) {
			facets.set(index, new SpeciesDraft.Facet(facetName, effective));
		} else {
			// A facet that is not in the original is appended at the end.
			int insertAt = facets.size();
			if (originalValue != null) {
				final List<String> originalNames = original.facets().stream().map(SpeciesDraft.Facet::name).toList();
				final int originalIndex = originalNames.indexOf(facetName);
				// An original facet is re-added after the last current facet that comes before it
				// in the original order, or at position 0 if there is none. For example, with
				// original [a, b, c] and current [a, c], re-adding b inserts it at index 1.
				insertAt = 0;
				for (final SpeciesDraft.Facet facet : facets)
					if (originalNames.indexOf(facet.name()) >= 0 && originalNames.indexOf(facet.name()) < originalIndex)
						insertAt = facets.indexOf(facet) + 1;
			}
			facets.add(insertAt, new SpeciesDraft.Facet(facetName, effective));
		}
		changed();
	}

	/**
	 * The body editor: an embedded GAML editor when it can be created, otherwise
	 * a plain-text editor. Subclasses can replace it.
	 */
	protected BodyEditor createBodyEditor(final Composite parent, final String code) {
		try {
			final EmbeddedActionBody embedded = EmbeddedActionBody.create(parent,
				standalone(new BehaviorDraft(BehaviorKind.REFLEX, "", List.of(), "")), code);
			if (embedded != null)
				return new BodyEditor() {

					@Override
					public Control control() { return embedded.control(); }

					@Override
					public String text() { return embedded.text(); }

					@Override
					public void setEnabled(final boolean enabled) { embedded.setEnabled(enabled); }
				};
		} catch (final RuntimeException | LinkageError ignored) {
			// The embedded editor is unavailable; fall back to plain text below.
		}
		final StyledText text = new StyledText(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		text.setText(code);
		return new BodyEditor() {

			@Override
			public Control control() { return text; }

			@Override
			public String text() { return text.getText(); }

			@Override
			public void setEnabled(final boolean enabled) {
				// Both flags are set, so a disabled body can be neither edited nor focused.
				text.setEditable(enabled);
				text.setEnabled(enabled);
			}
		};
	}

	/** The draft described by the form; the original instance when nothing changed. */
	public BehaviorDraft readDraft() {
		// The name is trimmed but the body is kept verbatim. Returning the original instance lets
		// accept() detect an unedited form with ==.
		final BehaviorDraft draft = new BehaviorDraft(kind, name.getText().trim(), facets, body.text());
		return draft.equals(original) ? original : draft;
	}

	private void changed() {
		if (!ready)
			return;
		final boolean hasBody = kind.hasBody();
		body.setEnabled(hasBody);
		bodyLabel.setText(hasBody ? "Code:" : "Code (not available: a " + kind.keyword() + " has no code):");
		final BehaviorDraft draft = readDraft();
		final String sig = signature(draft);
		// The closing brace is shown only when the signature opens a block. Setting exclude
		// removes it from the layout so no empty row remains.
		final boolean opensBlock = sig.endsWith("{");
		signature.setText(sig);
		closing.setVisible(opensBlock);
		((GridData) closing.getLayoutData()).exclude = !opensBlock;
		bodyLabel.getParent().layout(new Control[] { bodyLabel, signature, closing });
		// Only the structural check runs on every change. Compilation waits for validateNow().
		final String error = draft.validationError();
		host.setErrorMessage(error);
		host.setComplete(error == null);
	}

	/** Declaration line shown above the code. */
	protected String signature(final BehaviorDraft draft) {
		return draft.header() + (draft.kind().hasBody() ? " {" : ";");
	}

	@Override
	public boolean validateNow() {
		final BehaviorDraft draft = readDraft();
		// A one-element array lets the busy-indicator lambda assign the result.
		final String[] errors = new String[] { draft.validationError() };
		if (errors[0] == null)
			BusyIndicator.showWhile(name.getDisplay(), () -> errors[0] = verify(draft));
		if (errors[0] == null)
			errors[0] = validator.apply(draft);
		host.setErrorMessage(errors[0]);
		// Completion depends only on the structural check. accept() runs validateNow() again in
		// any case.
		host.setComplete(draft.validationError() == null);
		return errors[0] == null;
	}

	/**
	 * A kind without a body is compiled with empty code.
	 */
	private String code(final BehaviorDraft draft) { return draft.kind().hasBody() ? draft.body() : ""; }

	/**
	 * Returns the first problem in the body, otherwise the first problem outside
	 * the body that the original behavior did not already have, otherwise null.
	 */
	private String verify(final BehaviorDraft draft) {
		final ActionBodyContext context;
		try {
			context = context(draft);
		} catch (final RuntimeException e) {
			return "Cannot build the behavior context: " + e.getMessage();
		}
		if (context == null)
			return "Cannot build the behavior context.";
		final List<ActionVerifier.Problem> problems;
		try {
			problems = compile(context, code(draft));
		} catch (final RuntimeException | LinkageError e) {
			return "Cannot verify the behavior: " + e.getMessage();
		}
		for (final ActionVerifier.Problem problem : problems)
			if (problem.inBody())
				return problem.toString();
		final Set<String> baselineMessages = baseline();
		for (final ActionVerifier.Problem problem : problems)
			if (!baselineMessages.contains(problem.message()))
				return problem.toString();
		return null;
	}

	private ActionBodyContext context(final BehaviorDraft draft) {
		// Without a caller-supplied context, the behavior is verified in the standalone synthetic
		// model.
		return bodyContext == null ? standalone(draft) : bodyContext.apply(draft);
	}

	protected List<ActionVerifier.Problem> compile(final ActionBodyContext context, final String code) {
		return ActionVerifier.verify(context, code);
	}

	private Set<String> baseline() {
		if (baseline != null)
			return baseline;
		baseline = new HashSet<>();
		try {
			// A block with a structural signature error is not compiled.
			if (original.validationError() != null)
				return baseline;
			final ActionBodyContext context = context(original);
			if (context == null)
				return baseline;
			for (final ActionVerifier.Problem problem : compile(context, code(original)))
				if (!problem.inBody())
					baseline.add(problem.message());
		} catch (final RuntimeException | LinkageError ignored) {
		}
		return baseline;
	}

	@Override
	public boolean accept() {
		// Reset first, so a failed accept leaves getResult() null.
		result = null;
		// An unedited, valid original skips compilation but still goes through the caller's
		// validator, which can reject it, for example when the document has changed.
		if (readDraft() == original && original.validationError() == null) {
			// Unedited valid blocks are returned as they are.
			final String error = validator.apply(original);
			host.setErrorMessage(error);
			if (error != null)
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
	protected void clearResult() { result = null; }

	@Override
	public BehaviorDraft getResult() { return result; }

	/** The small surface the wizard needs from its body editor. */
	protected interface BodyEditor {

		Control control();

		String text();

		void setEnabled(boolean enabled);
	}

}
