package com.telroria.tvdcc.printer;

import com.google.common.collect.Lists;
import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;
import com.telroria.tvdcc.LicenseProvider;
import com.telroria.tvdcc.model.FileMetric;
import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.ValidationResult;

import java.util.List;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

/**
 * base class for printer strategies contains also some common functionality (like collecting statistics etc)
 * 
 * if clients want to implement a custom printer strategy (e.g. with a XML output format) they can simply create a 
 * new class implementing the IssuePrinterStrategy interface.
 * 
 */
public abstract class AbstractIssuePrinterStrategy implements IssuePrinterStrategy {

    /**
     * all parameters passed to the printer strategy
     */
    protected Properties param = new Properties();
    
    /**
     * all parameters (named argument options from commandline)
     */
    protected List<Parameter> parameters = Lists.newArrayList();
    
    /**
     * number of files processed
     */
    protected int totalFiles = 0;
    /**
     * number of sqlplus statement handled
     */
    protected int totalCommands = 0;
    /**
     * number of issues
     */
    protected int totalIssues = 0;
    /**
     * number of warnings
     */
    protected int totalWarnings = 0;
    
    /**
     * number of errors
     */
    protected int totalErrors = 0;
    
    /**
     * number of lines of all files
     */
    protected int totalLines = 0;
    
    /**
     * number of executable lines of all files
     */
    protected int totalNetLines = 0;
    
    /**
     * number of comment lines of all files
     */
    protected int totalCommentLines = 0;

    /**
     * number of blank lines of all files
     */
    protected int totalBlankLines = 0;
    
    /**
     * total size of all files
     */
    protected int totalBytes = 0;
    
    /**
     * time when the validation started
     * 
     * totalStart is set when the object is created, and begin() does not reset it.
     */
    protected long totalStart =  System.currentTimeMillis();
    
    /**
     * time when the validation completed
     */
    protected long totalEnd;
    
    /**
     * number of sqlplus statements in the current resource (file) being validatd
     */
    protected int commands;
    
    /**
     * number of lines in the current resource (file) being validatd
     */
    protected int lines;
    
    /**
     * number of executable lines n the current resource (file) being validatd
     */
    protected int netLines;
    
    /**
     * number of comment lines in the current resource (file) being validatd
     */
    protected int commentLines;
    
    /**
     * number of blank lines in the current resource (file) being validatd
     */
    protected int blankLines;
    
    /**
     * number of bytes in the current resource (file) being validatd
     */
    protected int bytes;
    
    /**
     * time when validation started for current resource (file)
     */
    protected long start;
    /**
     * time when validation completed for current resource (file)
     */
    protected long end;
    
    /**
     * the current resources (file) being validated
     */
    protected URI uri;

    /**
     * license provider
     */
    protected LicenseProvider lp;
    
    protected int totalStatements;
    protected int statements;
    
    protected int cyclomaticComplexityFilter;
    protected int totalMaxCyclomaticComplexity;
    protected double totalMaxHalsteadVolume;
    protected double totalMinMI;

    protected FileMetric metric;
    
    @Override
    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }
    
    /**
     * Clears the run totals. The maxima start at 0 and the minimum MI starts at MAX_MI, so the
     * first file's values replace them, e.g. a file with minMI 85 sets totalMinMI to 85.
     */
    @Override
    public void begin() {
        totalFiles = 0;
        totalCommands = 0;
        totalIssues = 0;
        totalWarnings = 0;
        totalErrors = 0;
        totalLines = 0;
        totalNetLines = 0;
        totalCommentLines = 0;
        totalBlankLines = 0;
        totalBytes = 0;
        totalStatements = 0;

        totalMaxCyclomaticComplexity = 0;
        totalMaxHalsteadVolume = 0.0;
        totalMinMI = PlsqlUnitMetric.MAX_MI;

    }
    
    @Override
    public void end() {
        totalEnd = System.currentTimeMillis();
    }
    
    /**
     * Clears metric so that values from the previous resource are not read as this one's before
     * endResource sets them.
     */
    @Override
    public void beginResource(URI uri) {
        start = System.currentTimeMillis();
        this.uri = uri;
        this.metric = null;
    }
    
    /**
     * Only counts issues for the resource currently begun. A null issue is skipped, and only ERROR
     * and WARNING are counted, so other severities leave totalIssues unchanged.
     */
    @Override
    public void printIssue(ValidationResult validationResult, Issue issue) {
        if (isSameResource(validationResult)) {
            if (issue != null) {
                if (issue.getSeverity() == Severity.ERROR) {
                    totalIssues++;
                    totalErrors++;
                } else if (issue.getSeverity() == Severity.WARNING) {
                    totalIssues++;
                    totalWarnings++;
                }
            }
        }
    }
    
    @Override
    public void endResource(ValidationResult validationResult) {
        // Results for any URI other than the current one are ignored completely, including the
        // timing.
        if (isSameResource(validationResult)) {
            metric = validationResult.getMetrics();

            // A result without metrics, e.g. one made by ValidationResult.from(uri), is not
            // counted in totalFiles or any line or byte total.
            if (metric != null) {
                lines = metric.getLines();
                netLines = metric.getNetLines();
                commentLines = metric.getCommentLines();
                blankLines = metric.getBlankLines();

                bytes = metric.getBytes();
                commands = metric.getCommands();

                statements = metric.getStatements();

                totalFiles++;
                totalCommands += commands;
                totalLines += lines;
                totalNetLines += netLines;
                totalCommentLines += commentLines;
                totalBlankLines += blankLines;
                totalBytes += bytes;
                totalStatements += metric.getStatements();

                int maxCyclomaticComplexity = metric.getMaxCyclomaticComplexity();
                if (maxCyclomaticComplexity > totalMaxCyclomaticComplexity) {
                    totalMaxCyclomaticComplexity = maxCyclomaticComplexity;
                }

                double maxHalsteadVolume = metric.getMaxHalsteadVolume();
                if (maxHalsteadVolume > totalMaxHalsteadVolume) {
                    totalMaxHalsteadVolume = maxHalsteadVolume;
                }

                double minMI = metric.getMinMI();
                if (minMI < totalMinMI) {
                    totalMinMI = minMI;
                }

            }

            // Clearing uri ends the current resource, so beginResource must be called again before
            // more issues or results are handled.
            uri = null;
            end = System.currentTimeMillis();

        }
    }
    
    /**
     * A null or empty name uses the default LicenseProvider. Any exception while creating the
     * provider is rethrown wrapped in a RuntimeException.
     */
    public final void setLicenseFile(String licenseFile) {
        try {
            if (licenseFile != null && ! licenseFile.isEmpty()) {
                lp = new LicenseProvider(licenseFile);
            } else {
                lp = new LicenseProvider();
            }
         } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final void setComplexity(String complexity) {
        // A value that is not an integer, or null, makes this throw NumberFormatException.
        cyclomaticComplexityFilter = Integer.parseInt(complexity);
    }

    /**
     * Requires uri to be set by beginResource. The file path is compared when the result URI has
     * one, otherwise the full URI string, ignoring case.
     */
    public final boolean isSameResource(ValidationResult validationResult) {
        String uriString = validationResult.getUri().toString();
        String fileString = validationResult.getUri().toFileString();
        uriString = fileString != null ? fileString : uriString;
        return uri.toString().equalsIgnoreCase(uriString);
    }

}
