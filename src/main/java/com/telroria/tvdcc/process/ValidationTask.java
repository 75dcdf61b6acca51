package com.telroria.tvdcc.process;

import com.google.inject.Injector;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.oracle.sqlplus.SQLPLUSStandaloneSetup;
import com.telroria.tvdcc.LicenseProvider;
import com.telroria.tvdcc.model.LicenseLimitIssue;
import com.telroria.tvdcc.model.TimeoutIssue;
import com.telroria.tvdcc.model.ValidationResult;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.validation.IResourceValidator;
import org.eclipse.xtext.validation.Issue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the validation logic that is performed for each file for which the
 * user runs the analyser. The entry points are the {@code process} methods.
 */
public class ValidationTask {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * These are static and shared by every ValidationTask in the JVM: one injector, one resource
     * set and one validator. For this reason, resources are cleared after each analysed file.
     */
    private static final SQLPLUSStandaloneSetup SQLPLUS_STANDALONE_SETUP = new SQLPLUSStandaloneSetup();
    private static final Injector SQLPLUS_SETUP_INJECTOR = SQLPLUS_STANDALONE_SETUP.createInjectorAndDoEMFRegistration();
    private static final ResourceSet RESOURCE_SET = SQLPLUS_SETUP_INJECTOR.getInstance(XtextResourceSet.class);
    private static final IResourceServiceProvider RESOURCE_SERVICE_PROVIDER = SQLPLUS_SETUP_INJECTOR.getInstance(IResourceServiceProvider.class);
    private static final IResourceValidator RESOURCE_VALIDATOR = RESOURCE_SERVICE_PROVIDER.getResourceValidator();
    
    private final ResourceValidator resourceValidator;
    private final LicenseThresholdTracker licenseThresholdTracker;
    private final Predicate<String> fileNameFilter;
    private final int timeoutSeconds;

    /**
     * Once set, this stays true, and every later process call returns empty without reading the
     * file.
     */
    private boolean licenseLimitReached = false;

    /**
     * Create a new {@link ValidationTask} instance.
     */
    public static ValidationTask from(LicenseProvider licenseProvider, Class<? extends PLSQLValidator> validatorClass) throws ClassNotFoundException {
        // Accepts every file name, uses no issue filter and no timeout.
        return ValidationTask.from(licenseProvider, null, filename -> {
            return true;
        }, validatorClass, true, 0);
    }
    
    /**
     * The cast is unchecked, so the class is not verified here to be a PLSQLValidator.
     */
    public static ValidationTask from(LicenseProvider licenseProvider, IssueFilter issueFilter, String fileNameFilter,
            String validatorClassName, boolean honorNoSonarMarker, int timeout) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends PLSQLValidator> validatorClass = (Class<? extends PLSQLValidator>) Class.forName(validatorClassName);
        return from(licenseProvider, issueFilter, new RegexFileFilter(fileNameFilter), validatorClass, honorNoSonarMarker, timeout);
    }
    
    /**
     * The filter string is a regex used as a suffix match through RegexFileFilter.
     */
    public static ValidationTask from(LicenseProvider licenseProvider, IssueFilter issueFilter, String fileNameFilter,
            Class<? extends PLSQLValidator> validatorClass, boolean honorNoSonarMarker, int timeout) throws ClassNotFoundException {
        return from(licenseProvider, issueFilter, new RegexFileFilter(fileNameFilter), validatorClass, honorNoSonarMarker, timeout);
    }

    public static ValidationTask from(LicenseProvider licenseProvider, IssueFilter issueFilter,
            Predicate<String> fileNameFilter, Class<? extends PLSQLValidator> validatorClass, boolean honorNoSonarMarker,
            int timeoutSeconds) {
        // Changes static state, so a task created later with other settings also affects existing
        // tasks.
        initializeGlobalVariables(validatorClass, honorNoSonarMarker);
        ResourceValidator resourceValidator = new ResourceValidatorImpl(RESOURCE_VALIDATOR, issueFilter);
        // A timeout of zero or less means validation runs without a time limit.
        if (timeoutSeconds > 0) {
            resourceValidator = new TimingOutResourceValidator(resourceValidator, Duration.ofSeconds(timeoutSeconds));
        }
        return new ValidationTask(resourceValidator, licenseProvider, fileNameFilter, timeoutSeconds);
    }
    
    /**
     * Both settings are global and apply to every ValidationTask.
     */
    private static void initializeGlobalVariables(Class<? extends PLSQLValidator> validatorClass, boolean honorNoSonarMarker) {
        SQLPLUS_STANDALONE_SETUP.setHonorNosonarMarker(Boolean.toString(honorNoSonarMarker));
        PLSQLValidatorPreferences.INSTANCE.setValidatorClass(validatorClass);
    }

    private ValidationTask(ResourceValidator resourceValidator, LicenseProvider licenseProvider, Predicate<String> fileNameFilter,
            int timeoutSeconds) {
        this.resourceValidator = resourceValidator;
        this.licenseThresholdTracker = new LicenseThresholdTracker(licenseProvider);
        this.fileNameFilter = fileNameFilter;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Process a file. If the file name does not match the filter, the method returns
     * without doing anything. If the processing limit has been reached, this method
     * returns immediately. Otherwise, the method delegates to
     * {@link #analyze(ResourceHandler)}.
     * 
     * Returns the result of the analysis.
     * 
     * @param fileName name of the file to be processed
     * @param inputStream the content of the SQL text file
     * @param encoding encoding of the SQL text file
     * 
     * @return an Optional wrapping the analysis result, which contains a list of
     *         issues and metrics
     */
    public Optional<ValidationResult> process(String fileName, InputStream inputStream, Charset encoding) {
        if (licenseLimitReached) {
            LOG.info("Don't process file {}. License limit reached.", fileName);
            return Optional.empty();
        } else if (fileNameFilter.test(fileName)) {
            URI uri = URI.createURI(fileName);
            // These options belong to the shared resource set, so the encoding put here stays in
            // the map for later loads.
            Map<Object, Object> loadOptions = RESOURCE_SET.getLoadOptions();
            loadOptions.put(XtextResource.OPTION_ENCODING, encoding.toString());
            // createResource may return null; analyze then skips the file.
            Resource resource = RESOURCE_SET.createResource(uri, SQLPLUS_STANDALONE_SETUP.getContentType());
            return analyze(ResourceHandler.from(resource, inputStream, loadOptions));
        } else {
            return Optional.empty();
        }
    }
    
    /**
     * Process a file. If the file name does not match the filter, the method returns
     * without doing anything. If the processing limit has been reached, this method
     * returns immediately. Otherwise, the method delegates to
     * {@link #analyze(ResourceHandler)}.
     * 
     * Returns the result of the analysis.
     * 
     * @param file File that is to be processed
     * 
     * @return an Optional wrapping the analysis result, which contains a list of
     *         issues and metrics
     */
    public Optional<ValidationResult> process(File file) {
        String fileName = file.getName();
        if (licenseLimitReached) {
            LOG.info("Don't process file {}. License limit reached.", fileName);
            return Optional.empty();
        } else if (fileNameFilter.test(fileName)) {
            // Loaded from the absolute path with no load options.
            URI uri = URI.createFileURI(file.getAbsolutePath());
            Resource resource = RESOURCE_SET.createResource(uri, SQLPLUS_STANDALONE_SETUP.getContentType());
            return analyze(ResourceHandler.from(resource, null));
        } else {
            return Optional.empty();
        }
    }
    
    /**
     * Applies only the file name filter, not the licence limit.
     */
    public boolean inScope(File file) {
        String fileName = file.getName();
        return fileNameFilter.test(fileName);
    }

    /**
     * A timeout returns a TimeoutIssue result before tracking and clearing, so it is not counted
     * against licence limits. Other runtime exceptions propagate.
     */
    private Optional<ValidationResult> analyze(ResourceHandler resourceHandler) {

        Resource resource = resourceHandler.getResource();
        if (resource == null) {
            LOG.warn("Resource is null, skip file. Are you sure this is a SQL file? Check your file extension filter.");
            return Optional.empty();
        }

        ValidationResult validationResult;

        try {
            validationResult = resourceValidator.validate(resourceHandler);
            licenseThresholdTracker.track(validationResult.getMetrics());
        } catch (ValidationTimeoutException e) {
            LOG.info("Timeout", e);
            return createTimeoutValidationResult(resource);
        }

        // Without this, parsed resources would build up in the shared resource set across calls.
        clearResources();

        // The file that crosses the limit is still returned with a LicenseLimitIssue added, which
        // needs a modifiable issue list. Later files are skipped.
        if (licenseThresholdTracker.isLimitReached()) {
            licenseLimitReached = true;
            validationResult.getIssues().add(new LicenseLimitIssue(resource.getURI()));
        }

        return Optional.of(validationResult);
    }

    private Optional<ValidationResult> createTimeoutValidationResult(Resource resource) {
        URI uri = resource.getURI();
        // Fixed-size list; a licence issue is never added to it because timeouts return before
        // that check.
        List<Issue> issues = Arrays.asList(new TimeoutIssue(uri, timeoutSeconds));
        return Optional.of(ValidationResult.from(uri, issues, null));
    }

    private void clearResources() {
        RESOURCE_SET.getResources().clear();
    }

    public boolean isLicenseLimitReached() {
        return licenseLimitReached;
    }

}
