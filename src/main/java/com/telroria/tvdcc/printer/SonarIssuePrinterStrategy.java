/*
 * Writes validation issues to a JSON file whose root object holds an "issues" array; each entry
 * has engineId, ruleId, severity, type, primaryLocation and effortMinutes. begin() builds a lookup
 * of guidelines keyed by ID and opens the file with the array's opening, printIssue appends one
 * object per issue that is not INFO, and end() closes the array, the root object and the writer.
 * The JSON is built by hand: each start/end helper raises or lowers a shared indent depth, so
 * their calls must stay balanced. issueCount decides whether a separating comma goes before the
 * next issue, and setSonarFile must be called before begin().
 */
package com.telroria.tvdcc.printer;

import com.google.inject.Injector;
import com.telroria.oracle.plsql.PLSQLStandaloneSetup;
import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.oracle.plsql.validation.Remediation;
import com.telroria.tvdcc.model.ValidationResult;
import com.telroria.tvdcc.validators.TelroriaGuidelines2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Diagnostic;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

public class SonarIssuePrinterStrategy extends AbstractIssuePrinterStrategy implements IssuePrinterStrategy {

    /**
     * Output path; begin() builds a File from it, so it has to be set first.
     */
    private String sonarFile;
    private PLSQLValidator validator;
    /**
     * Filled once in begin(); read by getSeverity, getType and remediationEffortMinutes with the
     * issue code, and a missing code makes each fall back to its default.
     */
    private HashMap<String, PLSQLCopGuideline> guidelinesByCode = new HashMap<String, PLSQLCopGuideline>();
    private Writer writer;
    /**
     * Current nesting depth; writeIndent emits two spaces per level.
     */
    private int indent = 0;
    /**
     * Issues written so far; a value of 1 in writeStartIssueObject marks the first issue, which
     * needs no leading comma.
     */
    private int issueCount = 0;

    public SonarIssuePrinterStrategy() {
        super();
    }

    public void setSonarFile(String outputFile) {
        this.sonarFile = outputFile;
    }

    public String getSonarFile() {
        return this.sonarFile;
    }

    @Override
    public void begin() {
        super.begin();

        Injector plsqlInjector = new PLSQLStandaloneSetup().createInjectorAndDoEMFRegistration();
        validator = plsqlInjector.getInstance(PLSQLValidator.class);

        // get the guidelines
        for (PLSQLCopGuideline guideline : validator.getGuidelines().values()) {
            // Keys are whatever validator.getGuidelineId returns for each guideline id, not the
            // raw id, because later lookups use issue codes.
            guidelinesByCode.put(validator.getGuidelineId(guideline.getId()), guideline);
        }

        try {
            // open file
            File file = new File(sonarFile);

            // if file doesn't exist, then create it
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream without the append flag truncates any existing content, so every
            // run replaces the previous report.
            this.writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);

            // The root object takes no indent, and after it, the "issues" key and the array, the
            // depth is 2.
            this.writeStartObject(false);
            this.writeKey("issues");
            this.writeStartArray();
        } catch (Exception e) {
            // Any failure here aborts begin() unchecked and leaves writer null.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void end() {
        super.end();

        // Lowering the depth from 2 to 1 makes writeEndArray write the newline that the last
        // issue's closing brace still lacks.
        this.writeEndArray(false);
        this.writeEndObject(false);

        try {
            // Closing the writer flushes the buffered output into the file.
            this.writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beginResource(URI uri) {
        super.beginResource(uri);   // super.beginResource() must be called first, otherwise we don't have a working URI
    }

    @Override
    public void printIssue(ValidationResult validationResult, Issue issue) {
        // "info" issues are not written
        if (issue.getSeverity() != Severity.INFO) {
            // Incremented before writeStartIssueObject so the first issue sees a count of 1 and
            // gets no leading comma.
            this.issueCount++;

            this.writeStartIssueObject();
            this.writeStringProperty("engineId", "db* CODECOP", true);

            String code = issue.getCode();
            // Backslashes, double quotes and tabs are escaped so the message stays inside its JSON
            // string; line breaks collapse to spaces.
            String message = issue.getMessage().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", "").replace("\t", "\\t");
            // Syntax diagnostics get a fixed code that depends on the active validator class,
            // "E-02" or "E-0002". Their message is replaced by a fixed text that starts with that
            // code, so the escaped original is dropped.
            if (code.equals(Diagnostic.SYNTAX_DIAGNOSTIC)) {
				// check what validator is active, the code depends on that
        		if (PLSQLValidatorPreferences.INSTANCE.getValidatorClass() == TelroriaGuidelines2.class) {
        			code = "E-02";
        		} else {
        			code = "E-0002";
        		}

                message = code + ": Syntax error. Please check the limitations and contact the author if the code can be compiled successfully in your environment.";
            }
            this.writeStringProperty("ruleId", code, true);
            // A code with no guideline in the map reports BLOCKER.
            this.writeStringProperty("severity", this.getSeverity(code), true);

            // With no guideline the type is always CODE_SMELL, even for "E-" codes.
            this.writeStringProperty("type", getType(this.guidelinesByCode.get(code), code), true);

            this.writeKey("primaryLocation");
            this.writeStartObject(false);
            this.writeStringProperty("message", message, true);
            this.writeStringProperty("filePath", this.getRelativePath(), true);

            this.writeKey("textRange");
            this.writeStartObject(false);
            this.writeIntProperty("startLine", issue.getLineNumber(), true);
            this.writeIntProperty("endLine", issue.getLineNumberEnd(), true);
            // Subtracting one turns the issue columns into 0-based offsets, so column 5 is written
            // as 4.
            this.writeIntProperty("startColumn", issue.getColumn() - 1, true);
            // This is the last property of textRange, so it takes no comma.
            this.writeIntProperty("endColumn", issue.getColumnEnd() - 1, false);
            this.writeEndObject(false);      // textRange

            // Comma needed because effortMinutes follows primaryLocation.
            this.writeEndObject(true);      // primaryLocation

            this.writeIntProperty("effortMinutes", remediationEffortMinutes(code), false);

            // Leaves the closing brace without a newline; the next issue writes ",\n" first, or
            // end() supplies the final newline.
            this.writeEndIssueObject();
        }
    }

    @Override
    public void endResource(ValidationResult validationResult) {
        super.endResource(validationResult);
    }

    /**
     * A SECURITY characteristic wins and gives VULNERABILITY. Otherwise BLOCKER severity or a code
     * beginning with "E-" gives BUG, and anything else gives CODE_SMELL. A null guideline skips
     * both checks.
     */
    public static String getType(PLSQLCopGuideline g, String code) {
        String type = "CODE_SMELL";
        if (g != null) {
            if (g.getCharacteristics().contains(PLSQLCopGuideline.Characteristic.SECURITY)) {
                type = "VULNERABILITY";
            } else if (g.getSeverity() == PLSQLCopGuideline.Severity.BLOCKER || code.startsWith("E-")) {
                type = "BUG";
            }
        }
        return type;
    }

    private void writeIndent() {
        for (int i = 0; i < this.indent; i++) {
            try {
                this.writer.append("  ");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void writeStartArray() {
        try {
            this.writer.append("[\n");
            this.indent++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeEndArray(boolean withComma) {
        try {
            this.indent--;

            // Depth 1 is reached only when the issues array closes, and that is where the last
            // issue object still lacks its line break.
            if (indent == 1) {
                this.writer.append("\n");
            }

            this.writeIndent();
            this.writer.append("]");

            if (withComma) {
                this.writer.append(",");
            }

            this.writer.append("\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeStartIssueObject() {
        try {
            // For later issues, ",\n" ends the previous object's line before the new one is
            // indented.
            if (this.issueCount == 1) {
                this.writeIndent();
            } else {
                this.writer.append(",\n");
                this.writeIndent();
            }

            this.writer.append("{\n");
            this.indent++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeEndIssueObject() {
        try {
            this.indent--;
            this.writeIndent();
            this.writer.append("}");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pass false when the object follows a key on the same line, as writeKey already indented that
     * line.
     */
    private void writeStartObject(boolean addIndent) {
        try {
            if (addIndent) {
                this.writeIndent();
            }

            this.writer.append("{\n");
            this.indent++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeEndObject(boolean withComma) {
        try {
            this.indent--;
            this.writeIndent();
            this.writer.append("}");

            if (withComma) {
                this.writer.append(",");
            }

            this.writer.append("\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeKey(String key) {
        try {
            this.writeIndent();
            this.writer.append("\"");
            this.writer.append(key);
            this.writer.append("\": ");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The value is written verbatim, so callers must escape it first; only the message is escaped
     * before it gets here.
     */
    private void writeStringProperty(String key, String value, boolean withComma) {
        try {
            this.writeIndent();
            this.writer.append("\"");
            this.writer.append(key);
            this.writer.append("\": ");
            this.writer.append("\"");
            this.writer.append(value);
            this.writer.append("\"");

            if (withComma) {
                this.writer.append(",");
            }

            this.writer.append("\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeIntProperty(String key, int value, boolean withComma) {
        try {
            this.writeIndent();
            this.writer.append("\"");
            this.writer.append(key);
            this.writer.append("\": ");
            this.writer.append(String.valueOf(value));

            if (withComma) {
                this.writer.append(",");
            }

            this.writer.append("\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getSeverity(String code) {
    	// BLOCKER is the default for codes with no guideline, such as the syntax-error codes
    	// unless the validator defines them.
    	PLSQLCopGuideline.Severity severity = PLSQLCopGuideline.Severity.BLOCKER;

    	PLSQLCopGuideline guideline = guidelinesByCode.get(code);
    	if (guideline != null) {
    		severity = guideline.getSeverity();
    	}

    	return severity.name();
    }

    private String getRelativePath() {
        // Paths.get("") resolves to the working directory. URI.relativize returns the file URI
        // unchanged when the file is not under it, so getPath then yields an absolute path.
        File root = Paths.get("").toFile();
        // uri is the inherited field set in beginResource.
        File f = new File(uri.toString());

        return root.toURI().relativize(f.toURI()).getPath();
    }

    /**
     * Without a guideline, E-01/E-0001 and E-03/E-0003 give 2 minutes, E-02/E-0002 gives 13, and
     * any other code gives 5. With a guideline, the remediation function sets the value.
     * Complexity is fixed at 1, so LINEAR gives the factor and LINEAR_OFFSET gives offset plus
     * factor: offset 2 and factor 3 give 5. Any other function keeps 5.
     */
    private int remediationEffortMinutes(String code) {
        double minutes = 5;
        PLSQLCopGuideline guideline = guidelinesByCode.get(code);

        if (guideline == null) {
            if ("E-01".equals(code) || "E-0001".equals(code)) {
                minutes = 2;
            } else if ("E-02".equals(code) || "E-0002".equals(code)) {
                minutes = 13;
            } else if ("E-03".equals(code) || "E-0003".equals(code)) {
                minutes = 2;
            }
        } else {
            Remediation remediation = guideline.getRemediation();

            // the effort calculation is currently quite naive and does not take nesting into account
            double cyclomaticComplexity = 1;
            if (remediation.getFunction() == Remediation.Function.CONSTANT_ISSUE) {
                // intValue drops any fractional part of the offset.
                minutes = remediation.getOffset().intValue();
            } else if (remediation.getFunction() == Remediation.Function.LINEAR) {
                minutes = remediation.getFactor() * cyclomaticComplexity;
            } else if (remediation.getFunction() == Remediation.Function.LINEAR_OFFSET) {
                minutes = remediation.getOffset() + (remediation.getFactor() * cyclomaticComplexity);
            }

            // The minimum of 1 minute applies only on the guideline path, so a factor of 0.4
            // becomes 1.
            if (minutes < 1) {
                minutes = 1;
            }
        }

        // The cast truncates, so 2.7 minutes is written as 2.
        return (int)minutes;
    }

}
