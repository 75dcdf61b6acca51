package com.telroria.tvdcc.printer;

import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.ValidationResult;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.validation.Issue;

/*
 * The IssuePrinterStrategy interface is used to print/report/persist validation annotations/issues/markers (whatever you call those things) 
 * All such things are modeled as Xtext issues with a very limited set of information i.e. severity, message, offset/length, error data
 * 
 * If clients want to implement a custom printer strategy (e.g. with a XML output format) they can simply create a 
 * new class implementing the IssuePrinterStrategy interface.
 * 
 */
public interface IssuePrinterStrategy {
    
    /**
     * add a parameter
     * 
     * @param parameter  the parameter to add
     */
    public void addParameter(Parameter parameter);
    
    /**
     * called at the beginning of the printing process
     */
    public void begin();
    
    /**
     * called at the end of the printing process
     */
    public void end();
    
    /**
     * called at the beginning of printing the issues for the resource {@code uri}
     * @param uri  the URI of the resource for which the issues are about to get printed
     */
    public void beginResource(URI uri);
    
    /**
     * called once for each issue for printing the issue
     * @param issue the issue to print
     */
    public void printIssue(ValidationResult validationResult, Issue issue);
    
    /**
     * called at the end of printing the issues for the resource
     */
    public void endResource(ValidationResult validationResult);

}
