/*
 * Lets several printer strategies act as one, calling each of them in the order they were added.
 * Strategies must be added before the run starts, because one added later misses the calls already
 * made. Only endResource and printIssue are synchronized, so concurrent result reporting reaches
 * the strategies one call at a time, while the other calls are not locked.
 */
package com.telroria.tvdcc.printer;

import com.google.common.collect.Lists;
import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.ValidationResult;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.validation.Issue;

/**
 * a composite of multiple printer strategies; every call is forwarded to each added strategy
 * 
 */
public class CompositePrinterStrategy implements IssuePrinterStrategy {

    /**
     * the printer strategies to use
     */
    private List<IssuePrinterStrategy> strategies = Lists.newArrayList();
    
    /**
     * The list is not locked here, so adding while another thread iterates it can fail.
     */
    public void addStrategy(IssuePrinterStrategy strategy) {
        strategies.add(strategy);
    }
    
    @Override
    public void addParameter(Parameter parameter) {
        // Only strategies added by this point receive the parameter.
        for (IssuePrinterStrategy strategy : strategies) {
            strategy.addParameter(parameter);
        }
    }
    
    @Override
    public void begin() {
        for (IssuePrinterStrategy strategy : strategies) {
            strategy.begin();
        }
    }
    
    @Override
    public void beginResource(URI uri) {
        // Each strategy gets the same URI; AbstractIssuePrinterStrategy later counts only results
        // whose URI matches it.
        for (IssuePrinterStrategy strategy : strategies) {
            strategy.beginResource(uri);
        }
    }
    
    @Override
    public void end() {
        for (IssuePrinterStrategy strategy : strategies) {
            strategy.end();
        }
    }
    
    @Override
    public synchronized void endResource(ValidationResult validationResult) {
        for (IssuePrinterStrategy strategy : strategies) {
            strategy.endResource(validationResult);
        }
    }
    
    @Override
    public synchronized void printIssue(ValidationResult validationResult, Issue issue) {
            for (IssuePrinterStrategy strategy : strategies) {
            strategy.printIssue(validationResult, issue);
        }
    }

}
