package com.telroria.tvdcc.process;

import com.telroria.tvdcc.model.ValidationResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * A {@link ResourceValidator} that limits the execution time of the underlying
 * {@link ResourceValidator#validate(ResourceHandler) validation}.
 */
class TimingOutResourceValidator implements ResourceValidator {

    private final ResourceValidator delegate;
    private final Duration timeout;

    public TimingOutResourceValidator(ResourceValidator delegate, Duration timeout) {
        this.delegate = delegate;
        this.timeout = timeout;
    }

    @Override
    public ValidationResult validate(ResourceHandler resourceHandler) {

        final Resource resource = resourceHandler.getResource();

        // A fresh single-thread pool is created for every call.
        CheckerThreadPoolExecutor executor = new CheckerThreadPoolExecutor(1);

        Callable<ValidationResult> task = () -> delegate.validate(resourceHandler);
        try {
            // invokeAll waits at most the timeout and cancels unfinished tasks, so get then throws
            // CancellationException. Sub-second parts of the timeout are dropped, e.g. 1.5 s waits
            // only 1 s. Cancelling only interrupts the task, so its end is awaited: it must no
            // longer use the shared resource set when the next file is processed.
            List<Future<ValidationResult>> futureResults = executor.invokeAll(Arrays.asList(task), timeout.getSeconds(), TimeUnit.SECONDS);
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            return futureResults.get(0).get();
        } catch (InterruptedException | ExecutionException e) { // $codepro.audit.disable 
            throw new RuntimeException(e); // $codepro.audit.disable additionalCatch
        } catch (CancellationException e) {
            throw new ValidationTimeoutException("Analysis of resource " + resource.getURI().devicePath() + " timed out", e);
        }

    }
}
