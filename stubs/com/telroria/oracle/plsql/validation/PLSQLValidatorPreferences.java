/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: the global
 * choice of the validator class.
 */
package com.telroria.oracle.plsql.validation;

public enum PLSQLValidatorPreferences {
    INSTANCE;

    private volatile Class<? extends PLSQLValidator> validatorClass = PLSQLValidator.class;

    public Class<? extends PLSQLValidator> getValidatorClass() {
        return validatorClass;
    }

    @SuppressWarnings("unchecked")
    public void setValidatorClass(Class<?> validatorClass) {
        this.validatorClass = (Class<? extends PLSQLValidator>) validatorClass;
    }
}
