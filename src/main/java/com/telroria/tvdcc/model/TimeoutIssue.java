package com.telroria.tvdcc.model;

import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.tvdcc.validators.TelroriaGuidelines2;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.CheckType;
import org.eclipse.xtext.validation.Issue;

public class TimeoutIssue implements Issue {
    private URI uri;
    private int timeout;

    public TimeoutIssue(URI uri, int timeout ) {
        this.uri = uri;
        this.timeout = timeout;
    }
    
    @Override
    public Severity getSeverity() {
        return Severity.ERROR;
    }

    @Override
    public String getMessage() {
        // For example, a timeout of 30 under another validator gives "E-0001: Timeout occurred
        // (after 30 seconds) during load/parse/validation of resource."
        return getCode() + ": Timeout occurred (after " + timeout + " seconds) during load/parse/validation of resource.";
    }

    @Override
    public String getCode() {
      // Chosen on every call from the validator class set at that moment: "E-01" for
      // TelroriaGuidelines2, otherwise "E-0001".
      if (PLSQLValidatorPreferences.INSTANCE.getValidatorClass() == TelroriaGuidelines2.class) {
        return "E-01";
      } else {
        return "E-0001"; 
      }    }

    public CheckType getType() {
        return CheckType.NORMAL;
    }

    @Override
    public URI getUriToProblem() {
        return uri;
    }

    @Override
    public Integer getLineNumber() {
        // Line and column are 1 here, while LicenseLimitIssue reports 0 for them.
        return 1;
    }

    @Override
    public Integer getOffset() {
        return 0;
    }

    @Override
    public Integer getLength() {
        return 0;
    }

    public boolean isSyntaxError() {
        // Marked as a syntax error, as the other issue classes in this package are.
        return true;
    }

    @Override
    public String[] getData() {
        // Returns a new one-element array on each call.
        return new String[]{ "n/a"};
    }

    @Override
    public Integer getColumn() {
        return 1;
    }

    @Override
    public Integer getLineNumberEnd() {
        return 1;
    }

    @Override
    public Integer getColumnEnd() {
        return 1;
    }


}
