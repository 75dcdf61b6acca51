/*
 * Stand-in for the PL/SQL and SQL*Plus parser library: one coding guideline of a validator.
 */
package com.telroria.oracle.plsql.validation;

import java.util.Set;

public class PLSQLCopGuideline {

    /** Declared from the least to the most severe: reports sort by ordinal. */
    public enum Severity {
        INFO, MINOR, MAJOR, CRITICAL, BLOCKER
    }

    public enum Characteristic {
        CHANGEABILITY, EFFICIENCY, MAINTAINABILITY, PORTABILITY, RELIABILITY, REUSABILITY, SECURITY, TESTABILITY
    }

    private final Integer id;
    private final String msg;
    private final Severity severity;
    private final Set<Characteristic> characteristics;
    private final Remediation remediation;
    private final boolean disabled;

    public PLSQLCopGuideline(Integer id, String msg, Severity severity, Set<Characteristic> characteristics,
            Remediation remediation, boolean disabled) {
        this.id = id;
        this.msg = msg;
        this.severity = severity;
        this.characteristics = characteristics;
        this.remediation = remediation;
        this.disabled = disabled;
    }

    public Integer getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Set<Characteristic> getCharacteristics() {
        return characteristics;
    }

    public Remediation getRemediation() {
        return remediation;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
