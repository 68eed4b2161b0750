package org.ralmemex.utils.exception;

/**
 * What an exception becomes in an error response. Null fields are left to the caller's defaults.
 *
 * @param httpStatus    the HTTP status
 * @param exceptionCode the application's own error code
 * @param message       the message shown to the client
 * @param response      an extra response text
 */
public record ExceptionProcessResponse(Integer httpStatus, Integer exceptionCode, String message, String response) {
}
