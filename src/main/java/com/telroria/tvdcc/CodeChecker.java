/*
 * Runs the command-line PL/SQL check: it prints a banner, parses the arguments and, when a license
 * is available, prints its terms and validates every in-scope file under the given path. Issues
 * flow through a composite of printers: the console always, plus XML and JSON report files on
 * request. A composite of transformations then turns the XML report into HTML and/or Excel files.
 * The printer must see begin, then beginResource, printIssue and endResource for each file, then
 * end. Transformations run only after that, since they read the XML file the printers wrote.
 */
package com.telroria.tvdcc;

import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.tvdcc.genmodel.Genmodel;
import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.ValidationResult;
import com.telroria.tvdcc.printer.CompositePrinterStrategy;
import com.telroria.tvdcc.printer.IssuePrinterStrategy;
import com.telroria.tvdcc.printer.SonarIssuePrinterStrategy;
import com.telroria.tvdcc.printer.SystemOutIssuePrinterStrategy;
import com.telroria.tvdcc.printer.XMLIssuePrinterStrategy;
import com.telroria.tvdcc.process.IssueFilter;
import com.telroria.tvdcc.process.ValidationTask;
import com.telroria.tvdcc.transform.CompositeTransformationStrategy;
import com.telroria.tvdcc.transform.ExcelTransformationStrategy;
import com.telroria.tvdcc.transform.HTMLTransformationStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.validation.Issue;

public class CodeChecker {
    
    private static final Logger logger = Logger.getLogger(CodeChecker.class);
    /**
     * Parsed command-line options; this is the only instance state, and every step of the run
     * reads it.
     */
    private final CliArguments cliArguments;
    
    public CodeChecker( CliArguments cliArguments ) {
        this.cliArguments = cliArguments;
    }
    
    public static void main( String[] args ) {
        // The value returned by mainFunction becomes the process exit status: 0 on success, 1 on
        // any exception.
        System.exit(mainFunction(args));
    }
    
    /**
     * Returns a status instead of exiting, so the JVM keeps running unless doCodeCheck fails, in
     * which case it calls System.exit itself.
     */
    public static int mainFunction( String[] args ) {
        try {
            printHeader();
            
            CliArguments cliArguments = new CliArguments(args);
            
            CodeChecker tool = new CodeChecker(cliArguments);
            // With no license provider the check is skipped and the status is still 0.
            if ( tool.cliArguments.getLicenseProvider() != null ) {
                tool.printLicense();
                tool.doCodeCheck();
            }
            return 0;
        } catch( Exception e ) {
            // Some exceptions carry no message; toString then at least gives the exception class
            // name.
            if( e.getMessage() == null ) {
                System.out.println(e.toString());
            } else {
                System.out.println(e.getMessage());
            }
            return 1;
        }
    }
    
    private static void printHeader() {
        String nl = System.getProperty("line.separator");
        StringBuffer msg = new StringBuffer();
        msg.append(nl + "db* CODECOP Version " + CliArguments.getVersion() + nl);
        msg.append("for Example Corp PL/SQL & SQL Coding Guidelines Version 4.4" + nl);
        msg.append("Copyright 2010-2024 by Example Corp - Part of Sample Group (www.samplegroup.example)" + nl);
        System.out.println(msg.toString());
    }
    
    /**
     * Non-positive limits are printed as unlimited, e.g. maxFiles 0 prints "max. files: unlimited"
     * while 200 prints "max. files: 200".
     */
    private void printLicense() {
        String nl = System.getProperty("line.separator");
        StringBuffer msg = new StringBuffer();
        LicenseProvider lp = cliArguments.getLicenseProvider();
        if ( lp.getLicensee() == null ) {
            msg.append("Trial/Preview version");
        } else {
            msg.append("Licensed to: " + lp.getLicensee());
        }
        if ( lp.getValidThru() != null ) {
            msg.append("\n- valid thru: " + lp.getValidThruString());
        }
        if ( lp.getValidThru() != null ) {
            msg.append("\n- valid for versions less than: " + lp.getVersionLt());
        }
        if ( lp.getMaxFiles() > 0) {
            msg.append("\n- max. files: " + lp.getMaxFiles());
        } else {
            msg.append("\n- max. files: unlimited");            
        }
        if ( lp.getMaxLines() > 0) {
            msg.append("\n- max. lines: " + lp.getMaxLines());
        } else {
            msg.append("\n- max. lines: unlimited");
        }
        if ( lp.getMaxCommands() > 0) {
            msg.append("\n- max. commands: " + lp.getMaxCommands());
        } else {
            msg.append("\n- max. commands: unlimited");
        }
        if ( lp.getMaxBytes() > 0) {
            msg.append("\n- max. bytes: " + lp.getMaxBytes());
        } else {
            msg.append("\n- max. bytes: unlimited");
        }
        if (lp.getLimitedTo() != null) {
            msg.append("\n- limited to: " + lp.getLimitedTo());
        }
        msg.append(nl);
        System.out.println(msg.toString());
    }
    
    private void doCodeCheck() {
        // All report names share the output path minus its last extension, e.g. "out/result.html"
        // gives out/result.xml, .html, .xlsx and .json. The output must contain a dot; otherwise
        // lastIndexOf returns -1 and substring throws.
        String xmlFile = cliArguments.getOutput().substring(0,cliArguments.getOutput().lastIndexOf(".")) + ".xml";
        String htmlFile = cliArguments.getOutput().substring(0,cliArguments.getOutput().lastIndexOf(".")) + ".html";
        String excelFile = cliArguments.getOutput().substring(0,cliArguments.getOutput().lastIndexOf(".")) + ".xlsx";
        String jsonFile = cliArguments.getOutput().substring(0,cliArguments.getOutput().lastIndexOf(".")) + ".json";

        CompositePrinterStrategy compositePrinterStrategy = createPrinterStrategy(xmlFile, htmlFile, jsonFile);
        CompositeTransformationStrategy compositeTransformationStrategy = createTransformationStrategy(xmlFile, htmlFile, excelFile);
        
        try {
            // In transform-only mode no files are validated, and the transformations read an XML
            // report that must already exist from an earlier run.
            if (cliArguments.isTransonly()) {
                compositeTransformationStrategy.transform();
            } else {
                validateFiles(compositePrinterStrategy);
                compositeTransformationStrategy.transform();
            }
            // deleteOnExit defers removal until the JVM ends, so the XML report stays readable for
            // everything else in this run.
            if ( cliArguments.isCleanup()) {
                File file = new File(xmlFile);
                if (file.exists()) {
                    file.deleteOnExit();
                }
            }
            if ( cliArguments.isGenmodel()) {
                Genmodel.generate();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }
    
    /**
     * Builds the set of printers each issue is sent to.
     */
    private CompositePrinterStrategy createPrinterStrategy(String xmlFile, String htmlFile, String jsonFile) {
        CompositePrinterStrategy compositePrinterStrategy = new CompositePrinterStrategy();
        SystemOutIssuePrinterStrategy sysoutPrinterStrategy = new SystemOutIssuePrinterStrategy();
        sysoutPrinterStrategy.setLicenseFile(cliArguments.getLicense());
        sysoutPrinterStrategy.setComplexity(String.valueOf(cliArguments.getComplexity()));
        XMLIssuePrinterStrategy xmlPrinterStrategy = new XMLIssuePrinterStrategy();
        xmlPrinterStrategy.setXmlFile(xmlFile);
        xmlPrinterStrategy.setVersion(CliArguments.getVersion());
        xmlPrinterStrategy.setLicenseFile(cliArguments.getLicense());
        xmlPrinterStrategy.setComplexity(String.valueOf(cliArguments.getComplexity()));
        SonarIssuePrinterStrategy sonarIssuePrinterStrategy = new SonarIssuePrinterStrategy();
        sonarIssuePrinterStrategy.setSonarFile(jsonFile);
        sonarIssuePrinterStrategy.setLicenseFile(cliArguments.getLicense());
        sonarIssuePrinterStrategy.setComplexity(String.valueOf(cliArguments.getComplexity()));
        compositePrinterStrategy.addStrategy(sysoutPrinterStrategy);
        // The transformations read the XML report, so it is written whenever HTML or Excel is
        // requested, and also whenever cleanup is off and the file would be kept.
        if (cliArguments.isHtml() || cliArguments.isExcel() || !cliArguments.isCleanup()) {
            compositePrinterStrategy.addStrategy(xmlPrinterStrategy);
        }
        if (cliArguments.isJson()) {
            compositePrinterStrategy.addStrategy(sonarIssuePrinterStrategy);
        }
        
        // These name/value pairs record the run's settings for the printers. The license path is
        // the only option mapped from null to an empty string.
        compositePrinterStrategy.addParameter(new Parameter("path", cliArguments.getPath()));
        compositePrinterStrategy.addParameter(new Parameter("filter", cliArguments.getFilter()));
        compositePrinterStrategy.addParameter(new Parameter("timeout", String.valueOf(cliArguments.getTimeout() )));
        // The thread count is recorded only when more than one thread was requested.
        if ( cliArguments.getThreads() > 1 ) {
            compositePrinterStrategy.addParameter(new Parameter("threads", String.valueOf(cliArguments.getThreads())));
        }
        compositePrinterStrategy.addParameter(new Parameter("complexity", String.valueOf(cliArguments.getComplexity())));
        // "output" records the derived HTML file path, not the raw output argument.
        compositePrinterStrategy.addParameter(new Parameter("output", htmlFile));
        compositePrinterStrategy.addParameter(new Parameter("template", cliArguments.getTemplate()));
        compositePrinterStrategy.addParameter(new Parameter("excel", cliArguments.isExcel() ? "true" : "false"));
        compositePrinterStrategy.addParameter(new Parameter("html", cliArguments.isHtml() ? "true" : "false"));
        compositePrinterStrategy.addParameter(new Parameter("transonly", cliArguments.isTransonly() ? "true" : "false"));
        compositePrinterStrategy.addParameter(new Parameter("cleanup", cliArguments.isCleanup() ? "true" : "false"));
        compositePrinterStrategy.addParameter(new Parameter("check", cliArguments.getCheck()));
        compositePrinterStrategy.addParameter(new Parameter("skip", cliArguments.getSkip()));
        compositePrinterStrategy.addParameter(new Parameter("nosonar", cliArguments.isNosonar() ? "true" : "false"));
        compositePrinterStrategy.addParameter(new Parameter("license", cliArguments.getLicense() == null ? "" : cliArguments.getLicense()));
        compositePrinterStrategy.addParameter(new Parameter("validator", cliArguments.getValidator()));
        compositePrinterStrategy.addParameter(new Parameter("genmodel", cliArguments.isGenmodel() ? "true" : "false"));

        return compositePrinterStrategy;
    }
    
    /**
     * Both transformations read the same XML report. Each is added only when its format was
     * requested, so with neither flag no strategy is added.
     */
    private CompositeTransformationStrategy createTransformationStrategy(String xmlFile, String htmlFile, String excelFile) {
        CompositeTransformationStrategy compositeTransformationStrategy = new CompositeTransformationStrategy();
        HTMLTransformationStrategy htmlTransformationStrategy = new HTMLTransformationStrategy();
        htmlTransformationStrategy.setInputFile(xmlFile);
        htmlTransformationStrategy.setOutputFile(htmlFile);
        htmlTransformationStrategy.setXslFile(cliArguments.getTemplate());
        htmlTransformationStrategy.setCleanup(cliArguments.isCleanup() ? "true" : "false");
        ExcelTransformationStrategy excelTransformationStrategy = new ExcelTransformationStrategy();
        excelTransformationStrategy.setInputFile(xmlFile);
        excelTransformationStrategy.setOutputFile(excelFile);
        excelTransformationStrategy.setCleanup(cliArguments.isCleanup() ? "true" : "false");
        if (cliArguments.isHtml()) {
            compositeTransformationStrategy.addStrategy(htmlTransformationStrategy);
        }
        if (cliArguments.isExcel()) {
            compositeTransformationStrategy.addStrategy(excelTransformationStrategy);
        }

        return compositeTransformationStrategy;        
    }  
    
    /**
     * Validates the files in sorted order, streams each result through the printer, and returns
     * all results in that order.
     */
    private List<ValidationResult> validateFiles( IssuePrinterStrategy issuePrinter ) throws ClassNotFoundException {
        IssueFilter issueFilter = createIssueFilter();

        ValidationTask validationTask = ValidationTask.from(
                this.cliArguments.getLicenseProvider(),
                issueFilter,
                this.cliArguments.getFilter(),
                this.cliArguments.getValidatorClass(),
                this.cliArguments.isNosonar(),
                this.cliArguments.getTimeout());


        // listFiles with null extensions returns every file under the path, recursing into
        // subdirectories. Copying the result into an ArrayList makes it sortable.
        final List<File> files = new ArrayList<>(FileUtils.listFiles(new File(this.cliArguments.getPath()), null, true));
        // Sorting by File's natural order compares path names, so processing and report order are
        // the same on every run.
        Collections.sort(files, Comparator.naturalOrder());

        List<ValidationResult> validationResults = new ArrayList<>(files.size());

        issuePrinter.begin();

        for(File file : files) {

            // Files rejected by the validation task get no beginResource/endResource pair and no
            // entry in the results.
            if (!validationTask.inScope(file)) {
                continue;
            }

            URI uri = URI.createURI(file.getAbsolutePath());
            issuePrinter.beginResource(uri);

            // An empty Optional from process still yields a result for the URI, so every in-scope
            // file gets an endResource call and a list entry.
            ValidationResult validationResult = validationTask.process(file).orElse(ValidationResult.from(uri));
            for(Issue issue : validationResult.getIssues()) {
                issuePrinter.printIssue(validationResult,issue);
            }

            issuePrinter.endResource(validationResult);
            validationResults.add(validationResult);


            // The limit is checked after the file is reported, so the file that reaches the limit
            // is still included. The loop then stops, and end() below still runs.
            if ( validationTask.isLicenseLimitReached()) {
                logger.error("License limit reached");
                break;
            }
        }

        issuePrinter.end();

        return validationResults;
    }
    
    /**
     * getValidatorClass can throw ClassNotFoundException, which propagates up to doCodeCheck. The
     * filter gets the check and skip lists from the command line.
     */
    private IssueFilter createIssueFilter() throws ClassNotFoundException { 
        Class<? extends PLSQLValidator> validatorClass = cliArguments.getValidatorClass();
        IssueFilter issueFilter = new IssueFilter(validatorClass);
        issueFilter.setCheckGuidelineList(cliArguments.getCheck());
        issueFilter.setSkipGuidelineList(cliArguments.getSkip());

        return issueFilter;
    }       

}
