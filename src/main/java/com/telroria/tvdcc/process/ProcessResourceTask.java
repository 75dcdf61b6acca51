/*
 * Validates one already-created EMF resource and reports its issues through a shared printer
 * strategy, while another thread may call stopGracefully once a time limit passes. call loads the
 * resource, runs the validator with all checks, narrows the issues through the filter, prints each
 * one, and ends the resource with a metric built from its root object. The volatile stopped flag
 * and this object's monitor link the two threads: whichever side ends the resource first sets the
 * flag, so the printer gets at most one endResource per resource. All setters must be called
 * before call runs.
 */
package com.telroria.tvdcc.process;

import com.telroria.oracle.sqlplus.validation.SQLPLUSFileMetric;
import com.telroria.tvdcc.model.TimeoutIssue;
import com.telroria.tvdcc.printer.IssuePrinterStrategy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

public class ProcessResourceTask implements Callable<Integer> {

	private IssuePrinterStrategy issuePrinterStrategy;
	private Resource resource;
	private IssueFilter issueFilter;
	private IResourceValidator validator;
	/**
	 * Used only in the TimeoutIssue text; the actual time limit is enforced by whoever calls
	 * stopGracefully.
	 */
	private int timeoutSeconds = 10;
	/**
	 * Volatile so that call's unsynchronized checks see a stop set by the timing-out thread.
	 */
	private volatile boolean stopped = false;

	public ProcessResourceTask() {
	}

	public IssuePrinterStrategy getIssuePrinterStrategy() {
		return issuePrinterStrategy;
	}

	public void setIssuePrinterStrategy(IssuePrinterStrategy issuePrinterStrategy) {
		this.issuePrinterStrategy = issuePrinterStrategy;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public IssueFilter getIssueFilter() {
		return issueFilter;
	}

	public void setIssueFilter(IssueFilter issueFilter) {
		this.issueFilter = issueFilter;
	}

	public IResourceValidator getValidator() {
		return validator;
	}

	public void setValidator(IResourceValidator validator) {
		this.validator = validator;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Reports a TimeoutIssue and ends the resource with a null metric. It does nothing if call has
	 * already ended the resource, because call sets stopped under the same lock right after its
	 * own endResource.
	 */
	public synchronized void stopGracefully() {
		if (!stopped) {
			stopped = true;
			Issue issue = new TimeoutIssue(resource.getURI(), timeoutSeconds);
			issuePrinterStrategy.printIssue(resource, issue);
			issuePrinterStrategy.endResource(resource, null);
		}
	}

	@Override
	public Integer call() throws Exception {
		// Returns before beginResource, so nothing at all is printed for this resource once the
		// limit is reached.
		if (getIssuePrinterStrategy().isLicenseLimit()) {
			return null;
		}
		issuePrinterStrategy.beginResource(resource);
		try {
			// A load failure is printed and rethrown unchecked after beginResource, so call prints
			// no end for this resource.
			resource.load(null);
		} catch (IOException e) {
			System.err.println("Cannot load resource from " + resource.getURI().devicePath());
			throw new RuntimeException(e);
		}
		// The flag is checked between steps, and before each print under the lock that
		// stopGracefully holds, so output stops once a timeout has been reported, and a stop after
		// endResource prints nothing. The running validation itself is not interrupted here.
		if (!stopped) {
			List<Issue> firstResult = validator.validate(resource, CheckMode.ALL, null);
			if (!stopped) {
				List<Issue> result = issueFilter.getRelevantIssues(firstResult);
				if (!stopped) {
					if (!result.isEmpty()) {
						for (Issue issue : result) {
							synchronized (this) {
								if (!stopped) {
									issuePrinterStrategy.printIssue(resource, issue);
								}
							}
						}
					}
					// Built from the first root object; a resource with no contents makes get(0)
					// throw IndexOutOfBoundsException.
					SQLPLUSFileMetric metric = new SQLPLUSFileMetric((EObject) resource.getContents().get(0));
					synchronized (this) {
						if (!stopped) {
							issuePrinterStrategy.endResource(resource, metric);
							// Setting the flag after ending turns any later stopGracefully into a
							// no-op.
							stopped = true;
						}
					}
				}
			}
		}
		// Every path that reaches here has stopped set to true, so nulling the field cannot be
		// reached by a later stopGracefully.
		resource.unload();
		resource = null;
		return null;
	}

}
