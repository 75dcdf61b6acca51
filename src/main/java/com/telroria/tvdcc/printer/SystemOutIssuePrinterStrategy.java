/*
 * Reports validation progress on standard output: each parameter as it is added, one line per file
 * with its issue count, and a summary of totals at the end. beginResource prints the file name and
 * resets the per-file counter. printIssue and endResource act only when isSameResource accepts the
 * result, so results for other resources neither count nor print. endResource finishes the file's
 * line and clears uri.
 */
package com.telroria.tvdcc.printer;

import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.ValidationResult;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.validation.Issue;

public class SystemOutIssuePrinterStrategy extends AbstractIssuePrinterStrategy implements IssuePrinterStrategy {

    /**
     * Issues counted for the current file; reset in beginResource.
     */
    private int counter;

    public SystemOutIssuePrinterStrategy() {
        super();
    }

    @Override
    public void addParameter(Parameter parameter) {
        super.addParameter(parameter);

        // The header prints only while parameters holds exactly one entry, which puts it before
        // the first listed parameter.
        if (parameters.size() == 1) {
            System.out.println("Parameters:");
        }

        System.out.println("- " + parameter.getName() + ": " + parameter.getValue());
    }

    @Override
    public void begin() {
        super.begin();

        System.out.println("");
    }

    @Override
    public void end() {
        super.end();

        System.out.println("");
        System.out.println("Summary:");
        System.out.println("- Total files: " + totalFiles);
        System.out.println("- Total bytes: " + totalBytes);
        System.out.println("- Total lines: " + totalLines);
        System.out.println("- Total comment lines: " + totalCommentLines);
        System.out.println("- Total blank lines: " + totalBlankLines);
        System.out.println("- Total net lines: " + totalNetLines);
        System.out.println("- Total commands: " + totalCommands);
        System.out.println("- Total statements (PL/SQL): " + totalStatements);
        System.out.println("- Max. cyclomatic complexity: " + totalMaxCyclomaticComplexity);
        System.out.println("- Max. Halstead volume: " + totalMaxHalsteadVolume);
        System.out.println("- Min. maintainability index (MI): " + totalMinMI);
        System.out.println("- Total issues: " + totalIssues);
        System.out.println("- Total warnings: " + totalWarnings);
        System.out.println("- Total errors: " + totalErrors);
        // Dividing by 1000.0 keeps the fraction, so a difference of 2500 prints as 2.5.
        System.out.println("- Total processing time in seconds: " + String.valueOf((totalEnd - totalStart) / 1000.0));
    }

    @Override
    public void beginResource(URI uri) {
        super.beginResource(uri);   // super.beginResource() must be called first, otherwise we don't have a working URI
        counter = 0;

        File f = new File(uri.toString());
        // print without a newline, so the issue count from endResource finishes this same line.
        System.out.print("processing file '" + f.getName() + "'... ");
    }

    @Override
    public void printIssue(ValidationResult validationResult, Issue issue) {
        // check if same resource
        if (isSameResource(validationResult)) {
            super.printIssue(validationResult, issue);

            // count
            counter++;
        }
    }

    @Override
    public void endResource(ValidationResult validationResult) {
        // check if same resource
        if (isSameResource(validationResult)) {
            super.endResource(validationResult);

            // Chooses between "1 issue", "N issues" and "no issues"; the last covers a count of 0.
            if (counter == 1) {
                System.out.println("1 issue found.");
            } else if (counter > 1) {
                System.out.println(counter + " issues found.");
            } else {
                System.out.println("no issues found.");
            }

            // Clears the inherited uri once this file's line has been finished.
            uri = null;
        }
    }

}
