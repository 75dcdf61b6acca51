/*
 * Stand-in for the PL/SQL and SQL*Plus parser library: how long it takes to mend a finding.
 */
package com.telroria.oracle.plsql.validation;

public class Remediation {

    public enum Function {
        CONSTANT_ISSUE, LINEAR, LINEAR_OFFSET
    }

    private final Function function;
    private final Double offset;
    private final Double factor;

    /** Offset and factor in minutes. */
    public Remediation(Function function, Double offset, Double factor) {
        this.function = function;
        this.offset = offset;
        this.factor = factor;
    }

    public Function getFunction() {
        return function;
    }

    public Double getOffset() {
        return offset;
    }

    public Double getFactor() {
        return factor;
    }
}
