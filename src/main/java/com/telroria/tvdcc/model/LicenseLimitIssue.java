package com.telroria.tvdcc.model;

import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.tvdcc.validators.TelroriaGuidelines2;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.CheckType;
import org.eclipse.xtext.validation.Issue;

/**
 * Error issue reported for a resource when the license limit is reached. It carries only the
 * resource URI, with no position inside the file.
 */
public class LicenseLimitIssue implements Issue {
    private URI uri;

    public LicenseLimitIssue(URI uri  ) {
        this.uri = uri;
    }
    
    @Override
    public Severity getSeverity() {
        return Severity.ERROR;
    }

    @Override
    public String getMessage() {
        return getCode() + ": " + "License limit reached";
    }

    /**
     * The code is worked out on every call from the validator class set at that moment. It is
     * "E-03" for TelroriaGuidelines2 and "E-0003" for any other validator, so the message prefix
     * follows the same choice.
     */
    @Override
    public String getCode() {
      if (PLSQLValidatorPreferences.INSTANCE.getValidatorClass() == TelroriaGuidelines2.class) {
        return "E-03";
      } else {
        return "E-0003"; 
      }    }

    public CheckType getType() {
        return CheckType.NORMAL;
    }

    @Override
    public URI getUriToProblem() {
        return uri;
    }

    /**
     * Line, offset, length and columns are all 0 because the issue concerns the whole resource.
     */
    @Override
    public Integer getLineNumber() {
        return 0;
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
        return true;
    }

    @Override
    public String[] getData() {
        return new String[]{};
    }

    @Override
    public Integer getColumn() {
        return 0;
    }

    @Override
    public Integer getLineNumberEnd() {
        return 0;
    }

    @Override
    public Integer getColumnEnd() {
        return 0;
    }


}
