package org.ralmemex.utils.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import org.junit.jupiter.api.Test;

class ExceptionHandlingUtilsTest {

    /**
     * Without a customizer, the message is the one of the checked exception a proxy wrapped.
     */
    @Test
    void unwrapsUndeclaredThrowableException() {
        // Null customizers take the fallback path; the message has to come from the wrapped
        // IOException.
        ExceptionProcessResponse response = ExceptionHandlingUtils.processException(null,
                new UndeclaredThrowableException(new IOException("disk full")));
        assertEquals(new ExceptionProcessResponse(null, null, "disk full", null), response);
    }
}
