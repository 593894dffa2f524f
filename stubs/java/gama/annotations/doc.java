// Plain stand-in for the host platform's annotation type: a documentation text.
package gama.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A documentation text, used inside {@link facet}.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({})
public @interface doc {

	/** @return the text */
	String value();

}
