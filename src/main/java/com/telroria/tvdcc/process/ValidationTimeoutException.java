/*
 * Unchecked signal that a resource validation ran past its time limit.
 */
package com.telroria.tvdcc.process;

public class ValidationTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ValidationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

}
