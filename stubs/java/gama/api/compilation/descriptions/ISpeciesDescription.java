// Plain stand-in for the host platform's description of a species: its attributes and whether it is a
// model or an experiment.
package gama.api.compilation.descriptions;

/**
 * The description of a species.
 */
public interface ISpeciesDescription extends IClassDescription {

	/** @return true for the species of models */
	boolean isModel();

	/** @return true for the species of experiments */
	boolean isExperiment();

}
