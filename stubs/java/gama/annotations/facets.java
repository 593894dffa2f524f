// Plain stand-in for the host platform's annotation type: the facets a statement class declares. It is
// kept at run time so that forms can read the facets of the statement classes.
package gama.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The facets of a statement, declared on its class.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.TYPE)
public @interface facets {

	/** @return the facets, in the order the forms show them */
	facet[] value();

}
