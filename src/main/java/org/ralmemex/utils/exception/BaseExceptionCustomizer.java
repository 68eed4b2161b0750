package org.ralmemex.utils.exception;

/**
 * Turns exceptions of the given types, classes or interfaces, into error responses. Declared as
 * beans, customizers are handed to {@link ExceptionHandlingUtils#processException}.
 */
public abstract class BaseExceptionCustomizer {

    /**
     * The exception types this customizer handles.
     */
    final Class<?>[] types;

    protected BaseExceptionCustomizer(Class<?>... types) {
        // Read directly by ExceptionHandlingUtils. With no types given, nothing ever matches and
        // processException is never called.
        this.types = types;
    }

    /**
     * @param exception the exception, or the one in its cause chain, that matches one of the types
     * @return the response, or null to leave the exception alone
     */
    protected abstract ExceptionProcessResponse processException(Throwable exception);
}
