package com.telroria.tvdcc.validators;

import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Characteristic.*;
import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Severity.*;
import static com.telroria.oracle.plsql.validation.Remediation.Function.*;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.Remediation;

import java.util.Map;
import java.util.Set;

/**
 * The guidelines in their 2.x numbering, and the checks of all guidelines. A check names the
 * guideline by its 3.x number; key gives the number this validator holds it under.
 */
public class TelroriaGuidelines2 extends PLSQLValidator {

    /**
     * The 3.x number of each guideline that has a 2.x number, mapped to the 2.x number.
     */
    protected static final Map<Integer, Integer> OLD_NUMBERS = Map.of(2130, 12, 4310, 39, 7210, 65);

    public TelroriaGuidelines2() {
        guidelines.put(12, new PLSQLCopGuideline(12, "Avoid the CHAR data type, use VARCHAR2.", MAJOR, Set.of(RELIABILITY, PORTABILITY), new Remediation(LINEAR_OFFSET, 2.0, 1.0), false));
        guidelines.put(39, new PLSQLCopGuideline(39, "Never use GOTO statements.", MAJOR, Set.of(MAINTAINABILITY, TESTABILITY), new Remediation(CONSTANT_ISSUE, 5.0, null), false));
        guidelines.put(65, new PLSQLCopGuideline(65, "Keep the cyclomatic complexity of a PL/SQL unit at 10 or below.", CRITICAL, Set.of(CHANGEABILITY, TESTABILITY), new Remediation(LINEAR, null, 30.0), false));
    }

    /**
     * The key of the guideline with this 3.x number in this validator, or null when it has none.
     */
    protected Integer key(int number) {
        return OLD_NUMBERS.get(number);
    }
}
