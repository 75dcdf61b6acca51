package com.telroria.tvdcc;

/**
 * Thrown by LicenseProvider when the license file is missing, its signature does not verify, or
 * one of its values cannot be read.
 */
public class LicenseValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
