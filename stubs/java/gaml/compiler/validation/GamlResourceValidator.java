// Stand-in for the host's GAML compiler: the resource validator of the GAML language. Besides the parser's syntax
// errors and the EMF diagnostics, it reports the imports that GamlResource.validate() finds in error.
package gaml.compiler.validation;

import gaml.compiler.resource.GamlResource;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.IAcceptor;
import org.eclipse.xtext.util.LineAndColumn;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.CheckType;
import org.eclipse.xtext.validation.Issue;
import org.eclipse.xtext.validation.ResourceValidatorImpl;

/**
 * Validates GAML resources. An imported file in error gives an error {@link Issue} with the code
 * {@link #IMPORT_ERROR}, placed on the import statement (or the {@code model:} facet), whose
 * {@code getData()[0]} is the resolved URI of the imported file.
 */
public class GamlResourceValidator extends ResourceValidatorImpl {

	/** The code of the issues about imported files that are missing, unreadable or in error. */
	public static final String IMPORT_ERROR = "gaml.compiler.importError";

	@Override
	protected void validate(final Resource resource, final CheckMode mode, final CancelIndicator monitor,
			final IAcceptor<Issue> acceptor) {
		super.validate(resource, mode, monitor, acceptor);
		if (resource instanceof final GamlResource gaml) {
			gaml.validate();
			for (final GamlResource.ImportError error : gaml.getValidationContext().importErrors()) {
				acceptor.accept(issue(error));
			}
		}
	}

	private static Issue issue(final GamlResource.ImportError error) {
		final Issue.IssueImpl issue = new Issue.IssueImpl();
		issue.setCode(IMPORT_ERROR);
		issue.setSeverity(Severity.ERROR);
		issue.setType(CheckType.NORMAL);
		issue.setMessage(error.message());
		issue.setData(new String[] { String.valueOf(error.imported()) });
		issue.setUriToProblem(EcoreUtil.getURI(error.source()));
		final INode node = NodeModelUtils.findActualNodeFor(error.source());
		if (node != null) {
			final LineAndColumn start = NodeModelUtils.getLineAndColumn(node, node.getOffset());
			final LineAndColumn end = NodeModelUtils.getLineAndColumn(node, node.getEndOffset());
			issue.setOffset(node.getOffset());
			issue.setLength(node.getLength());
			issue.setLineNumber(start.getLine());
			issue.setColumn(start.getColumn());
			issue.setLineNumberEnd(end.getLine());
			issue.setColumnEnd(end.getColumn());
		}
		return issue;
	}
}
