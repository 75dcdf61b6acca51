/*
 * Validates one file by URI inside its own SQLPLUS injector and resource set, so parallel tasks
 * share only the printer strategy and the issue filter. call creates and loads the resource, gets
 * the validator registered for the reader's SQL_URI, then filters and prints the issues. It then
 * ends the resource with a file metric and empties the resource set. Unlike ProcessResourceTask it
 * has no timeout or stop handling. All setters must be called before call.
 */
package com.telroria.tvdcc.process;

import com.google.inject.Injector;
import com.telroria.oracle.sqlplus.SQLPLUSStandaloneSetup;
import com.telroria.oracle.sqlplus.validation.SQLPLUSFileMetric;
import com.telroria.tvdcc.printer.IssuePrinterStrategy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.Issue;

public class ProcessUriTask implements Callable<Integer> {

	private IssuePrinterStrategy issuePrinterStrategy;
	private URI uri;
	/**
	 * Passed as a string to the setup's setHonorNosonarMarker; the reader supplies its own value,
	 * "true" by default.
	 */
	private String honorNosonarMarker;
	private IssueFilter issueFilter;

	public ProcessUriTask() {
	}

	public IssuePrinterStrategy getIssuePrinterStrategy() {
		return issuePrinterStrategy;
	}

	public void setIssuePrinterStrategy(IssuePrinterStrategy issuePrinterStrategy) {
		this.issuePrinterStrategy = issuePrinterStrategy;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getHonorNosonarMarker() {
		return honorNosonarMarker;
	}

	public void setHonorNosonarMarker(String honorNosonarMarker) {
		this.honorNosonarMarker = honorNosonarMarker;
	}

	public IssueFilter getIssueFilter() {
		return issueFilter;
	}

	public void setIssueFilter(IssueFilter issueFilter) {
		this.issueFilter = issueFilter;
	}

	@Override
	public Integer call() throws Exception {
		// Returns before any output, so a file skipped at the license limit gets neither begin nor
		// end.
		if (getIssuePrinterStrategy().isLicenseLimit()) {
			return null;
		}
		SQLPLUSStandaloneSetup setup = new SQLPLUSStandaloneSetup();
		Injector plusInjector = setup.createInjectorAndDoEMFRegistration();
		setup.setHonorNosonarMarker(honorNosonarMarker);
		ResourceSet resourceSet = plusInjector.getInstance(XtextResourceSet.class);
		resourceSet.createResource(uri);
		// The resource set is brand new, so index 0 is the resource createResource just added.
		Resource resource = resourceSet.getResources().get(0);
		issuePrinterStrategy.beginResource(resource);
		try {
			resource.load(null);
		} catch (IOException e) {
			System.err.println("Cannot load resource from " + uri.devicePath());
			throw new RuntimeException(e);
		}
		// The provider is looked up with the reader's fixed SQL_URI rather than this file's URI,
		// so every file is checked by the validator registered for that URI.
		IResourceServiceProvider provider = IResourceServiceProvider.Registry.INSTANCE
				.getResourceServiceProvider(SQLPLUSReader.SQL_URI);
		// With no provider no issues are printed, but the resource is still ended with a metric
		// below.
		if (provider != null) {
			List<Issue> firstResult = provider.getResourceValidator().validate(resource, CheckMode.ALL, null);
			List<Issue> result = issueFilter.getRelevantIssues(firstResult);
			if (!result.isEmpty()) {
				for (Issue issue : result) {
					issuePrinterStrategy.printIssue(resource, issue);
				}
			}
		}
		// Taken from the first root object; empty contents make get(0) throw
		// IndexOutOfBoundsException before endResource.
		SQLPLUSFileMetric metric = new SQLPLUSFileMetric((EObject) resource.getContents().get(0));
		issuePrinterStrategy.endResource(resource, metric);
		resource.unload();
		// Clearing after unload leaves the set holding no resources once the task ends.
		resourceSet.getResources().clear();
		return null;
	}

}
