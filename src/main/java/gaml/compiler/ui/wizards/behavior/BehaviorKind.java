package gaml.compiler.ui.wizards.behavior;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/// The kind of behavior statement a [BehaviorWizard] authors.
///
/// Each kind records the keyword it emits and two facts the renderer needs:
///
///   - whether a **name** is required in the header;
///   - whether the statement has a body.
/// The kinds a behavior may be converted into are exposed by [#convertibleKinds()].
public enum BehaviorKind {
	/**
	 * The arguments are keyword, nameRequired and hasBody. Only STATE and TASK require a name, and
	 * only RULE has no body.
	 */
	REFLEX  ("reflex", false, true),
	STATE   ("state", true, true),
	TASK    ("task", true, true),
	PLAN    ("plan", false, true),
	PERCEIVE("perceive", false, true),
	RULE    ("rule", false, false),
	INIT    ("init", false, true),
	ABORT   ("abort", false, true);

	/// Lifecycle statements that may be swapped into one another.
	public static final Set<BehaviorKind> LIFECYCLE = Collections.unmodifiableSet(
		EnumSet.of(REFLEX, INIT, ABORT));

	private final String keyword;
	private final boolean nameRequired;
	private final boolean hasBody;

	BehaviorKind(final String keyword, final boolean nameRequired, final boolean hasBody) {
		this.keyword = keyword;
		this.nameRequired = nameRequired;
		this.hasBody = hasBody;
	}

	public String keyword() {
		return keyword;
	}

	public boolean nameRequired() {
		return nameRequired;
	}

	/// `true` when the kind has a body; `rule` is the only kind without one.
	public boolean hasBody() {
		return hasBody;
	}

	/// Returns the set of kinds the user may convert this behavior *into*. Lifecycle statements swap among themselves;
	/// every other kind converts only into itself.
	public Set<BehaviorKind> convertibleKinds() {
		// A non-lifecycle kind gets a new single-element set on each call.
		return LIFECYCLE.contains(this) ? LIFECYCLE : Collections.unmodifiableSet(EnumSet.of(this));
	}

	/// Returns the kind whose keyword equals `keyword`, or `null`.
	public static BehaviorKind of(final String keyword) {
		// This is a case-sensitive linear scan. A null or unknown keyword returns null.
		for (final BehaviorKind k : values()) if (k.keyword.equals(keyword)) return k;
		return null;
	}

	/// Returns the keyword.
	@Override
	public String toString() {
		return keyword;
	}
}
