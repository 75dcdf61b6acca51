/*
 * Loads a resource, runs every Xtext check on it, derives file metrics from its first root object
 * and then filters the issues. validate builds a second result from the filtered list but keeps
 * the metrics of the first. The resource is unloaded once validation ends, so metrics are computed
 * before that happens.
 */
package com.telroria.tvdcc.process;

import com.telroria.oracle.sqlplus.validation.SQLPLUSFileMetric;
import com.telroria.tvdcc.model.FileMetric;
import com.telroria.tvdcc.model.ValidationResult;
import com.telroria.tvdcc.model.WrappedSyntaxErrorIssue;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of the {@link ResourceValidator} interface. It
 * loads the resource and performs the validations that are defined via the
 * Xtext resource validator object.
 */
class ResourceValidatorImpl implements ResourceValidator {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private IResourceValidator validator;
    private final IssueFilter issueFilter;

    public ResourceValidatorImpl(IResourceValidator validator, IssueFilter issueFilter) {
        this.validator = validator;
        this.issueFilter = issueFilter;
    }

    @Override
    public ValidationResult validate(ResourceHandler resourceHandler) {
        // devicePath gives the plain file path of the URI for the log.
        LOG.info("Process resource {}", resourceHandler.getResource().getURI().devicePath());
        ValidationResult validationResult = performValidation(resourceHandler);
        List<Issue> filteredIssues = getFilteredIssues(validationResult);
        return ValidationResult.from(resourceHandler.getResource().getURI(), filteredIssues, validationResult.getMetrics());
    }

    private ValidationResult performValidation(ResourceHandler resourceHandler) {
        try {
            resourceHandler.load();
            // The null cancel indicator means validation cannot be stopped through this call.
            List<Issue> issues = validator.validate(resourceHandler.getResource(), CheckMode.ALL, null);
            EList<EObject> contents = resourceHandler.getResource().getContents();
            // An empty resource yields a null metric, which the license tracker counts as a file
            // with no lines.
            if (contents != null && contents.size() > 0) {
                FileMetric metric = new FileMetric(new SQLPLUSFileMetric(contents.get(0)));
                return ValidationResult.from(resourceHandler.getResource().getURI(), issues, metric);
            } else {
                return ValidationResult.from(resourceHandler.getResource().getURI(), issues, null);
            }
        } catch (IOException e) {
            // The failure is logged and rethrown unchecked, with the IOException kept as cause.
            String msg = "Cannot load resource from " + resourceHandler.getResource().getURI().devicePath();
            LOG.error(msg);
            throw new RuntimeException(msg, e); // $codepro.audit.disable
                                                // additionalCatch
        } finally {
            // Unload runs on success and failure alike.
            resourceHandler.unload();
        }
    }

    private List<Issue> getFilteredIssues(ValidationResult validationResult) {
        // Without a filter, errors are wrapped and reported alone; otherwise every issue passes.
        if (issueFilter == null) {
            return wrapErrors(validationResult);
        } else {
            return issueFilter.getRelevantIssues(validationResult.getIssues());
        }
    }
    
    private List<Issue> wrapErrors(ValidationResult validationResult) {
        List<Issue> errorIssues = new ArrayList<>();
        for (Issue issue : validationResult.getIssues()) {
            if (issue.getSeverity() == Severity.ERROR) {
                errorIssues.add(new WrappedSyntaxErrorIssue(issue));
            }
        }
        if (errorIssues.size() > 0) {
            // If a file has syntax errors, only report syntax errors.
            return errorIssues;
        } else {
            // Returns the result's own issue list object, not a copy.
            return validationResult.getIssues();
        }
    }
}
