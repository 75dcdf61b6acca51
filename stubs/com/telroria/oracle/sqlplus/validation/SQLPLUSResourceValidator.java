/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: validates a
 * loaded SQL*Plus resource. Syntax errors come first, then the findings of a new instance of the
 * validator class in PLSQLValidatorPreferences.
 */
package com.telroria.oracle.sqlplus.validation;

import com.google.inject.Injector;
import com.telroria.oracle.plsql.PLSQLStandaloneSetup;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.oracle.sqlplus.SQLPLUSStandaloneSetup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.diagnostics.Diagnostic;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;

public class SQLPLUSResourceValidator implements IResourceValidator {

    /** Built once: its provider reads the validator class from PLSQLValidatorPreferences on each call. */
    private final Injector plsqlInjector = new PLSQLStandaloneSetup().createInjectorAndDoEMFRegistration();

    @Override
    public List<Issue> validate(Resource resource, CheckMode mode, CancelIndicator indicator) {
        List<Issue> issues = new ArrayList<>();
        if (resource.getContents().isEmpty()) {
            return issues;
        }
        SQLPLUSFile file = (SQLPLUSFile) resource.getContents().get(0);
        for (SQLPLUSFile.SyntaxError error : file.getSyntaxErrors()) {
            issues.add(file.createIssue(Severity.ERROR, Diagnostic.SYNTAX_DIAGNOSTIC, error.message, error.offset,
                    error.length, resource.getURI()));
        }
        PLSQLValidator validator = plsqlInjector.getInstance(PLSQLValidator.class);
        for (Issue issue : validator.validate(file, resource.getURI())) {
            if (!SQLPLUSStandaloneSetup.isHonorNosonarMarker() || !file.hasNosonarMarker(issue.getLineNumber())) {
                issues.add(issue);
            }
        }
        return issues;
    }
}
