/*
 * Decides which validator issues get reported. Comma-separated guideline selections are turned
 * into sets of guideline id strings, and an issue passes when its code is in the check set and not
 * in the skip set, while errors always pass. The validator instance, built reflectively from the
 * given class, supplies all guideline lookups. Until setCheckGuidelineList has run, the check set
 * is empty, so isRelevant lets through only ERROR issues.
 */
package com.telroria.tvdcc.process;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

public class IssueFilter {

    private Set<String> checkGuidelineList = new HashSet<>();
    private Set<String> skipGuidelineList = new HashSet<>();

    PLSQLValidator validator;

    public IssueFilter(Class<? extends PLSQLValidator> validator) {
        try {
            // The validator class needs a public no-argument constructor; any reflective failure
            // is rethrown unchecked with the class name.
            this.validator = validator.getConstructor().newInstance();

        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) { // $codepro.audit.disable
            throw new RuntimeException("Could not instantiate validator " + validator.getCanonicalName(), e); // $codepro.audit.disable additionalCatch
        }
    }

    /**
     * Maps numeric guideline keys to the string ids the validator uses as issue codes.
     */
    private void addToSet(Set<String> resultSet, Set<Integer> addSet) {
        for (Integer id : addSet) {
            resultSet.add(validator.getGuidelineId(id));
        }
    }
    
    @SuppressWarnings("unlikely-arg-type")
    private Set<String> convertGuidelineList(String guidelineList) {
        HashMap<Integer, PLSQLCopGuideline> allGuidelines = validator.getGuidelines();
        Set<String> resultList = new HashSet<>();
        if (guidelineList != null) {
            StringTokenizer tokens = new StringTokenizer(guidelineList, ",");
            while (tokens.hasMoreTokens()) {
                // Each trimmed, upper-cased token is tried in turn as a severity name, a
                // characteristic name and a numeric id, so one token can add guidelines through
                // several routes. Tokens matching none are silently ignored.
                String token = tokens.nextToken().trim().toUpperCase();
                try {
                    PLSQLCopGuideline.Severity severity = PLSQLCopGuideline.Severity.valueOf(token);
                    addToSet(resultList, validator.getGuidelinesWithSeverity(severity).keySet());
                } catch (IllegalArgumentException ex) { // NOSONAR
                    // do nothing - token is not a severity
                }
                try {
                    PLSQLCopGuideline.Characteristic characteristic = PLSQLCopGuideline.Characteristic.valueOf(token);
                    addToSet(resultList, validator.getGuidelinesWithCharacteristic(characteristic).keySet());
                } catch (IllegalArgumentException ex) { // NOSONAR
                    // do nothing - token is not a characteristic
                }
                try {
                    Integer tokenInt = Integer.valueOf(token);
                    // Unknown numbers are dropped, e.g. "12, 99" with no guideline 99 yields only
                    // the id for 12.
                    if (allGuidelines.containsKey(tokenInt)) {
                        resultList.add(validator.getGuidelineId(tokenInt));
                    }
                } catch (NumberFormatException ex) { // NOSONAR
                    // do nothing - token is not a guideline id
                } 
            }
        }
        return resultList;
    }

    public void setCheckGuidelineList(String checkGuidelineList) {
        this.checkGuidelineList.clear();
        if (checkGuidelineList != null) {
            // The converted set replaces the field rather than merging into it.
            this.checkGuidelineList = convertGuidelineList(checkGuidelineList);
        }
        // the default is to use all guidelines
        if (this.checkGuidelineList.isEmpty()) {
            HashMap<Integer, PLSQLCopGuideline> allGuidelines = validator.getGuidelines();
            for (PLSQLCopGuideline g : allGuidelines.values()) {
                this.checkGuidelineList.add(validator.getGuidelineId(g.getId()));
            }
        }
    }

    /**
     * Returns the live set, so callers' changes affect filtering.
     */
    public Set<String> getCheckGuidelineList() {
        return checkGuidelineList;
    }

    public Set<String> getSkipGuidelineList() {
        return skipGuidelineList;
    }

    public void setSkipGuidelineList(String skipGuidelineList) {
        this.skipGuidelineList.clear();
        if (skipGuidelineList != null) {
            // A null or fully unrecognised list leaves the skip set empty, skipping nothing.
            this.skipGuidelineList = convertGuidelineList(skipGuidelineList);
        }
    }

    public boolean isRelevant(Issue issue) {
        boolean relevant = false;

        // syntax errors are always relevant
        if (issue.getSeverity() == Severity.ERROR) {
            relevant = true;
        } else if (checkGuidelineList.contains(issue.getCode()) && !skipGuidelineList.contains(issue.getCode())) {
            relevant = true;
        }
        return relevant;
    }

    public List<Issue> getRelevantIssues(List<Issue> issues) {
        List<Issue> relevantIssues = new ArrayList<>();
        List<Issue> errorIssues = new ArrayList<>();
        
        for (Issue issue : issues) {
            if (isRelevant(issue)) {
                relevantIssues.add(issue);
                if (issue.getSeverity() == Severity.ERROR) {
                    errorIssues.add(issue);
                }
            }
        }
        // Any relevant error suppresses all other relevant issues for the list.
        if (errorIssues.size() > 0) {
            // If a file has syntax errors, only report syntax errors. 
            return errorIssues;
        } else {
            return relevantIssues;
        }
    }
}
