// Plain stand-in for the host platform's annotation type: one facet of a statement, with its type ids,
// whether it is optional or internal, the keywords it is limited to and its documentation.
package gama.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One facet of a statement, used inside {@link facets}. The type ids are those of {@code gama.api.gaml.types.IType}.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({})
public @interface facet {

	/** @return the facet name */
	String name();

	/** @return the ids of the types its value may have */
	int[] type();

	/** @return true when the facet may be omitted */
	boolean optional() default true;

	/** @return true when the facet is not shown to modellers */
	boolean internal() default false;

	/** @return the statement keywords the facet is limited to, or none when it applies to all */
	String[] specific_to() default {};

	/** @return the documentation; only the first entry is read */
	doc[] doc() default {};

}
