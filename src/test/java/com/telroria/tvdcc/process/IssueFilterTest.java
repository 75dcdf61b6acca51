/*
 * Tests which warning codes the filter keeps, given a check list and a skip list of guideline
 * numbers, severities or characteristics. It also tests that an error issue displaces every
 * warning in the returned list.
 */
package com.telroria.tvdcc.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telroria.tvdcc.validators.TelroriaGuidelines3;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class IssueFilterTest {

    /**
     * G-9999 is never kept, not even with both lists empty, while the other eight codes all pass
     * in that case.
     */
    private static final List<String> CODES = Arrays.asList("G-1010", "G-1030", "G-2130", "G-4310", "G-7210", "G-7460",
            "G-8410", "G-8510", "G-9999");

    private static Issue issue(String code, Severity severity) {
        Issue.IssueImpl issue = new Issue.IssueImpl();
        issue.setCode(code);
        issue.setSeverity(severity);
        return issue;
    }

    /**
     * Each row holds the check list, the skip list and the codes kept, in list order. Entries are
     * separated by commas, and case and surrounding spaces do not matter. A check list that
     * matches nothing, as foo, 12 does, acts as empty. The check entries form a union, as
     * critical, 1010 shows, and an entry named in both lists is skipped.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "'' | '' | G-1010 G-1030 G-2130 G-4310 G-7210 G-7460 G-8410 G-8510",
            "critical, 1010 | '' | G-1010 G-7210 G-8510",
            " TESTABILITY | 4310 | G-7210 G-7460",
            "'' | major, security | G-1010 G-1030 G-7210 G-8510",
            "foo, 12 | 1030,bar | G-1010 G-2130 G-4310 G-7210 G-7460 G-8410 G-8510",
            "1010 | 1010 | ''" })
    void keepsWarningsChecksAndSkipsByNumberSeverityAndCharacteristic(String check, String skip, String relevant) {
        IssueFilter filter = new IssueFilter(TelroriaGuidelines3.class);
        filter.setCheckGuidelineList(check);
        filter.setSkipGuidelineList(skip);
        String kept = CODES.stream().filter(code -> filter.isRelevant(issue(code, Severity.WARNING)))
                .collect(Collectors.joining(" "));
        assertEquals(relevant, kept);
    }

    @Test
    void errorsAreAlwaysRelevantAndHideTheWarnings() {
        IssueFilter filter = new IssueFilter(TelroriaGuidelines3.class);
        filter.setCheckGuidelineList("1010");
        filter.setSkipGuidelineList("");
        Issue warning = issue("G-1010", Severity.WARNING);
        Issue error = issue("org.eclipse.xtext.diagnostics.Diagnostic.Syntax", Severity.ERROR);
        // With only 1010 checked, the G-2130 warning drops out.
        assertEquals(List.of(warning), filter.getRelevantIssues(List.of(warning, issue("G-2130", Severity.WARNING))));
        // Once an error is among the issues, it is returned alone, and even the checked G-1010
        // warning goes.
        assertEquals(List.of(error), filter.getRelevantIssues(List.of(warning, error)));
    }
}
