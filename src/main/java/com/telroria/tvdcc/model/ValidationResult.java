/*
 * Carries the outcome for one resource: its URI, the issues found and the file metrics, which may
 * be null. Printer strategies match it to the resource in progress by its URI.
 */
package com.telroria.tvdcc.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.validation.Issue;

public class ValidationResult {
    private final List<Issue> issues;
    private final FileMetric metrics;
    private final URI uri;
    
    /**
     * The constructor is private, so instances come only from the two factories.
     */
    private ValidationResult(URI uri, List<Issue> issues, FileMetric metrics) {
        this.uri = uri;
        this.issues = issues;
        this.metrics = metrics;
    }
    
    public static ValidationResult from(URI uri) {
        // Metrics are null, so AbstractIssuePrinterStrategy.endResource adds nothing to the totals
        // for this resource.
        return new ValidationResult(uri, new ArrayList<Issue>(), null);
    }
    
    public static ValidationResult from(URI uri, List<Issue> issues, FileMetric metrics) {
        // The issue list is stored as given, not copied.
        return new ValidationResult(uri, issues, metrics);
    }

    public List<Issue> getIssues() {
        return issues;
    }
    public FileMetric getMetrics() {
        return metrics;
    }
    public URI getUri() {
        return uri;
    }

}
