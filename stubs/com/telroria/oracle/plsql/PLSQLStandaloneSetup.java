/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: its injector
 * gives a new instance of the validator class in PLSQLValidatorPreferences.
 */
package com.telroria.oracle.plsql;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;

public class PLSQLStandaloneSetup {

    public Injector createInjectorAndDoEMFRegistration() {
        Provider<PLSQLValidator> validator = () -> {
            try {
                return PLSQLValidatorPreferences.INSTANCE.getValidatorClass().getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        return Guice.createInjector(binder -> binder.bind(PLSQLValidator.class).toProvider(validator));
    }
}
