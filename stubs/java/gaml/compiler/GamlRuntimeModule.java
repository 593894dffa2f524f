// Stand-in for the host's GAML compiler: the Guice bindings of the GAML language on top of the ones generated from
// the grammar (the resource class and the resource validator).
package gaml.compiler;

import gaml.compiler.resource.GamlResource;
import gaml.compiler.validation.GamlResourceValidator;

import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.validation.IResourceValidator;

/**
 * Run-time bindings of the GAML language.
 */
public class GamlRuntimeModule extends AbstractGamlRuntimeModule {

	@Override
	public Class<? extends XtextResource> bindXtextResource() {
		return GamlResource.class;
	}

	/** @return the validator that adds the problems of the imports to the parser's and EMF's */
	public Class<? extends IResourceValidator> bindIResourceValidator() {
		return GamlResourceValidator.class;
	}
}
