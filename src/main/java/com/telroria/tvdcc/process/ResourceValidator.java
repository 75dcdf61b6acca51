package com.telroria.tvdcc.process;

import com.telroria.tvdcc.model.ValidationResult;

/**
 * Takes an Xtext resource and triggers the validation process. It returns
 * issues collected during the validation process.
 */
interface ResourceValidator {
    /**
     * Implementations may throw ValidationTimeoutException when a time limit is exceeded.
     */
    ValidationResult validate(ResourceHandler resourceHandler);
}
