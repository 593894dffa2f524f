// Plain stand-in for the Xtext UI bundle type of the same name: the document of the editors, which keeps
// an XtextResource parsed from its text and validates it in the background after each change.
package org.eclipse.xtext.ui.editor.model;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.service.OperationCanceledError;
import org.eclipse.xtext.util.LazyStringInputStream;
import org.eclipse.xtext.util.concurrent.IUnitOfWork;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

/**
 * The document of {@code XtextEditor} and of the embedded editors. Its resource is reparsed lazily, under the
 * resource's lock, by the first {@link #readOnly} after a change. Once {@link #validateAfterChanges} is called,
 * every change schedules a validation run on a background thread; each run has its own monitor, cancelled when a
 * newer run is scheduled or when {@link #stopValidation()} is called.
 */
public class XtextDocument extends Document implements IXtextDocument {

	/** Delay between the last change and the validation run, in milliseconds. */
	private static final long DELAY = 500;

	/** The single background thread shared by all documents for parsing and validation. */
	private static final ScheduledExecutorService VALIDATION = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread thread = new Thread(r, "Xtext document validation");
		thread.setDaemon(true);
		return thread;
	});

	/** The resource parsed from the text. */
	private final XtextResource resource;

	/** The text at the last change, taken on the thread that changed the document. */
	private volatile String text = "";

	/** The text the resource was last parsed from; guarded by the resource. */
	private String parsed;

	/** The validator and the receiver of its issues, or null before validateAfterChanges or after stop. */
	private IResourceValidator validator;
	private BiConsumer<List<Issue>, IProgressMonitor> publisher;

	/** The monitor and the task of the latest scheduled run. */
	private IProgressMonitor monitor;
	private ScheduledFuture<?> scheduled;

	/**
	 * Creates an empty document over the given resource.
	 *
	 * @param resource
	 *            the resource parsed from the text of this document
	 */
	public XtextDocument(final XtextResource resource) {
		this.resource = resource;
		addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(final DocumentEvent event) {}

			@Override
			public void documentChanged(final DocumentEvent event) {
				text = get();
				if (validator != null) { validate(DELAY); }
			}
		});
	}

	@Override
	public <T> T readOnly(final IUnitOfWork<T, XtextResource> work) {
		synchronized (resource) {
			try {
				final String current = text;
				// Each change takes a new snapshot, so identity tells whether the text changed since the parse.
				if (current != parsed) {
					if (resource.isLoaded()) {
						resource.reparse(current);
					} else {
						resource.load(new LazyStringInputStream(current, resource.getEncoding()), null);
					}
					parsed = current;
				}
				return work.exec(resource);
			} catch (final RuntimeException e) {
				throw e;
			} catch (final Exception e) {
				throw new WrappedException(e);
			}
		}
	}

	/**
	 * Validates the resource now and after every later change, and hands the issues of each run that was not
	 * cancelled to the publisher, on the validation thread.
	 *
	 * @param validator
	 *            the validator of the resource
	 * @param publisher
	 *            receives the issues and the monitor of each run
	 */
	public synchronized void validateAfterChanges(final IResourceValidator validator,
			final BiConsumer<List<Issue>, IProgressMonitor> publisher) {
		this.validator = validator;
		this.publisher = publisher;
		validate(0);
	}

	/**
	 * Schedules a validation run after the given delay, cancelling the previous one. Does nothing before
	 * {@link #validateAfterChanges} or after {@link #stopValidation()}.
	 *
	 * @param delay
	 *            the delay in milliseconds
	 */
	public synchronized void validate(final long delay) {
		if (validator == null) return;
		cancelRun();
		final IProgressMonitor run = new NullProgressMonitor();
		final IResourceValidator currentValidator = validator;
		final BiConsumer<List<Issue>, IProgressMonitor> currentPublisher = publisher;
		monitor = run;
		scheduled = VALIDATION.schedule(() -> {
			try {
				if (run.isCanceled()) return;
				final List<Issue> issues =
						readOnly(state -> currentValidator.validate(state, CheckMode.ALL, run::isCanceled));
				if (!run.isCanceled()) { currentPublisher.accept(issues, run); }
			} catch (final OperationCanceledError | OperationCanceledException e) {
				// A newer run replaces this one.
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** Cancels the current validation run and schedules no more. */
	public synchronized void stopValidation() {
		cancelRun();
		validator = null;
		publisher = null;
	}

	/** Cancels the monitor and the task of the latest run. */
	private void cancelRun() {
		if (monitor != null) { monitor.setCanceled(true); }
		if (scheduled != null) { scheduled.cancel(false); }
	}
}
