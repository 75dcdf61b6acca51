/*
 * Wraps an existing Issue and reports it as a syntax error. Severity is forced to ERROR, and the
 * message is the wrapped message with the chosen code in front. Position, URI and data are passed
 * through unchanged from the wrapped issue.
 */
package com.telroria.tvdcc.model;

import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.tvdcc.validators.TelroriaGuidelines2;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.CheckType;
import org.eclipse.xtext.validation.Issue;

public class WrappedSyntaxErrorIssue implements Issue {
    /**
     * This must be non-null, because most methods call straight through to it.
     */
    private Issue issue;

    public WrappedSyntaxErrorIssue(Issue issue) {
        this.issue = issue;
    }
    
    @Override
    public Severity getSeverity() {
        // Always ERROR, whatever the wrapped issue's severity, so the printer counts it as an
        // error.
        return Severity.ERROR;
    }

    @Override
    public String getMessage() {
        // For example, wrapped message "missing semicolon" under another validator gives "E-0002:
        // missing semicolon".
        return getCode() + ": " + issue.getMessage() ;
    }

    @Override
    public String getCode() {
      // Chosen on every call from the validator class set at that moment: "E-02" for
      // TelroriaGuidelines2, otherwise "E-0002".
      if (PLSQLValidatorPreferences.INSTANCE.getValidatorClass() == TelroriaGuidelines2.class) {
        return "E-02";
      } else {
        return "E-0002"; 
      }    }

    public CheckType getType() {
        return CheckType.NORMAL;
    }

    @Override
    public URI getUriToProblem() {
        // The URI, position and data all come from the wrapped issue on each call.
        return issue.getUriToProblem();
    }

    @Override
    public Integer getLineNumber() {
        return issue.getLineNumber();
    }

    @Override
    public Integer getOffset() {
        return issue.getOffset();
    }

    @Override
    public Integer getLength() {
        return issue.getLength();
    }

    public boolean isSyntaxError() {
        return true;
    }

    @Override
    public String[] getData() {
        // The array is returned as the wrapped issue gives it, not copied.
        return issue.getData();
    }

    @Override
    public Integer getColumn() {
        return issue.getColumn();
    }

    @Override
    public Integer getLineNumberEnd() {
        return issue.getLineNumberEnd();
    }

    @Override
    public Integer getColumnEnd() {
        return issue.getColumnEnd();
    }


}
