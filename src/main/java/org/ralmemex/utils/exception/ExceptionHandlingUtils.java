package org.ralmemex.utils.exception;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;

/**
 * Chooses the customizer for an exception and builds its response.
 */
public final class ExceptionHandlingUtils {

    private ExceptionHandlingUtils() {
    }

    /**
     * One level of {@link UndeclaredThrowableException} is unwrapped first, so a checked exception
     * thrown through a proxy is seen rather than the wrapper. The first customizer with a type that
     * matches the exception or one in its cause chain is handed that matching exception.
     *
     * @param customizers the customizers, may be null
     * @param exception   the exception
     * @return the customizer's answer; without one, the exception's own message alone
     */
    public static ExceptionProcessResponse processException(Set<BaseExceptionCustomizer> customizers, Throwable exception) {
        // Only one level is unwrapped; a wrapper inside another wrapper stays.
        if (exception instanceof UndeclaredThrowableException) {
            exception = exception.getCause();
        }
        if (customizers != null) {
            // The set's iteration order decides which customizer is asked first when several could
            // match.
            for (BaseExceptionCustomizer customizer : customizers) {
                Throwable target = getException(customizer.types, exception);
                if (target != null) {
                    ExceptionProcessResponse response = customizer.processException(target);
                    if (response != null) {
                        return response;
                    }
                    // The first matching customizer decides alone: if it answers null, later
                    // customizers are not asked and the plain message is used.
                    break;
                }
            }
        }
        // Status, code and extra text stay null for the caller's defaults. The message is null
        // when the exception has none.
        return new ExceptionProcessResponse(null, null, exception.getMessage(), null);
    }

    /**
     * Walks the cause chain from the outermost exception and answers the first one that is an
     * instance of one of the types, or null.
     */
    private static Throwable getException(Class<?>[] types, Throwable exception) {
        // The outermost exception is tested against every type before any cause is, so an outer
        // match wins over a more specific inner one.
        for (Throwable current = exception; current != null; current = current.getCause()) {
            for (Class<?> type : types) {
                // isInstance also matches subclasses and classes implementing an interface type.
                if (type.isInstance(current)) {
                    return current;
                }
            }
        }
        return null;
    }
}
