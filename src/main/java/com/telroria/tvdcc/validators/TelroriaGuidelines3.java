/*
 * The superclass constructor runs first and fills the guideline map under the old numbers; this
 * constructor then moves those entries to their new numbers and adds the guidelines that exist
 * only in the new numbering. Overriding key with the identity makes each inherited check report
 * under the number it names, so the checks need no change for the new numbering. Disabled
 * guidelines stay in the map with their flag set.
 */
package com.telroria.tvdcc.validators;

import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Characteristic.*;
import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Severity.*;
import static com.telroria.oracle.plsql.validation.Remediation.Function.*;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.Remediation;

import java.util.Set;

/**
 * The guidelines in their 3.x numbering, the default validator. Guidelines that have a 2.x number
 * keep the text, severity, characteristics and remediation of TelroriaGuidelines2.
 */
public class TelroriaGuidelines3 extends TelroriaGuidelines2 {

    /**
     * Every old number in OLD_NUMBERS must already have been put by the parent, as 12, 39 and 65
     * are, because the copy below reads the removed entry.
     */
    public TelroriaGuidelines3() {
        OLD_NUMBERS.forEach((number, old) -> {
            PLSQLCopGuideline g = guidelines.remove(old);
            // Only the id changes in the copy: old 39 becomes 4310 with the same text, MAJOR
            // severity, characteristics and constant remediation.
            guidelines.put(number, new PLSQLCopGuideline(number, g.getMsg(), g.getSeverity(), g.getCharacteristics(), g.getRemediation(), g.isDisabled()));
        });
        guidelines.put(1010, new PLSQLCopGuideline(1010, "Write no line longer than 120 characters.", MINOR, Set.of(MAINTAINABILITY), new Remediation(CONSTANT_ISSUE, 1.0, null), false));
        guidelines.put(1020, new PLSQLCopGuideline(1020, "Leave no TODO or FIXME marker in a comment.", INFO, Set.of(MAINTAINABILITY), new Remediation(CONSTANT_ISSUE, 2.0, null), false));
        // Created disabled; the console run in CodeCheckerTest expects 1030 to be listed as
        // skipped.
        guidelines.put(1030, new PLSQLCopGuideline(1030, "Indent with spaces, not with tab characters.", INFO, Set.of(PORTABILITY), new Remediation(CONSTANT_ISSUE, 1.0, null), true));
        guidelines.put(1040, new PLSQLCopGuideline(1040, "Avoid a block whose only statement is NULL.", MAJOR, Set.of(MAINTAINABILITY, RELIABILITY), new Remediation(LINEAR_OFFSET, 2.0, 1.0), false));
        guidelines.put(3330, new PLSQLCopGuideline(3330, "Name the columns of a query, do not select *.", MAJOR, Set.of(MAINTAINABILITY, RELIABILITY), new Remediation(CONSTANT_ISSUE, 5.0, null), false));
        guidelines.put(7460, new PLSQLCopGuideline(7460, "Give a function no OUT or IN OUT parameter.", MAJOR, Set.of(REUSABILITY, TESTABILITY), new Remediation(CONSTANT_ISSUE, 10.0, null), false));
        guidelines.put(8410, new PLSQLCopGuideline(8410, "Bind values in dynamic SQL, do not concatenate them into EXECUTE IMMEDIATE.", BLOCKER, Set.of(SECURITY, EFFICIENCY), new Remediation(LINEAR_OFFSET, 10.0, 5.0), false));
        guidelines.put(8510, new PLSQLCopGuideline(8510, "Never swallow exceptions with WHEN OTHERS THEN NULL.", CRITICAL, Set.of(RELIABILITY), new Remediation(LINEAR, null, 5.0), false));
    }

    /**
     * With the identity key, report(1010, ...) warns under 1010, and a number with no guideline in
     * the map is still dropped by the containsKey test in report.
     */
    @Override
    protected Integer key(int number) {
        return number;
    }
}
