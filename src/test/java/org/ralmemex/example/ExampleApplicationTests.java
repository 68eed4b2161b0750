/*
 * Starts the example application on a random port and checks each job of the web module through
 * real HTTP calls: argument resolution, static files with Cache-Control, security headers and
 * CSRF-free ignored paths, the firewall's method filter, and JSON and HTML error answers. The
 * nested test configuration adds the order controller and the OrderException customizer to this
 * test's context only. Bodies are decoded into maps, so each assertion compares the whole body,
 * including the success flag.
 */
package org.ralmemex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.utils.exception.ExceptionProcessResponse;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each job of the web module, through the example application on a real server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTests extends ExampleServerTest {

    @Test
    void resolvesParameterWithMethodArgumentResolver() throws Exception {
        // The resolver turns the X-Caller header into the Caller argument and answers guest
        // without it, so the greeting shows that the header was read.
        HttpResponse<String> response = send(request("/example/greeting").header("X-Caller", "Ada"));
        assertEquals(200, response.statusCode());
        assertEquals(Map.of("greeting", "Hello, Ada"), json(response));
    }

    @Test
    void servesStaticFileWithCacheControl() throws Exception {
        // The expected Cache-Control value follows the example's static resource cache settings,
        // so changing those settings changes this expectation.
        HttpResponse<String> response = send(request("/hello.txt"));
        assertEquals(200, response.statusCode());
        assertEquals("Hello from a static file.\n", response.body());
        assertEquals("max-age=3600, public", response.headers().firstValue("Cache-Control").orElse(null));
    }

    @Test
    void securityChainOpensIgnoredPathsWithoutCsrfAndAddsHeaders() throws Exception {
        // A POST without a CSRF token still gets 200, which only holds while /example/greeting
        // stays open to every method; the GET alone would not show that.
        for (HttpRequest.Builder request : new HttpRequest.Builder[]{request("/example/greeting"),
                request("/example/greeting").POST(HttpRequest.BodyPublishers.noBody())}) {
            HttpResponse<String> response = send(request);
            // The method name is the failure message, telling which of the two requests failed.
            assertEquals(200, response.statusCode(), response.request().method());
            assertEquals("SAMEORIGIN", response.headers().firstValue("X-Frame-Options").orElse(null));
            assertEquals("1; mode=block", response.headers().firstValue("X-XSS-Protection").orElse(null));
            assertEquals("nosniff", response.headers().firstValue("X-Content-Type-Options").orElse(null));
        }
    }

    @Test
    void firewallRefusesMethodNotAllowed() throws Exception {
        // DELETE is outside the allowed HTTP methods, so the firewall is expected to refuse it
        // with 400.
        assertEquals(400, send(request("/hello.txt").DELETE()).statusCode());
    }

    @Test
    void errorControllerAnswersJson() throws Exception {
        // Both a wildcard and an explicit JSON Accept must get the JSON body; only text/html
        // selects an error page, as htmlErrorPages shows.
        for (String accept : new String[]{"*/*", "application/json"}) {
            HttpResponse<String> response = send(request("/example/conflict", accept));
            assertEquals(409, response.statusCode(), accept);
            assertEquals("cattle", response.headers().firstValue("source").orElse(null));
            // The path field appears because this answer comes through the servlet error path
            // after sendError; answers built by the advice, checked in assertAnswer, carry no
            // path.
            assertEquals(Map.of("path", "/example/conflict", "message", "Name taken", "success", false), json(response));
        }
    }

    @Test
    void htmlErrorPages() throws Exception {
        // Status 409 has its own page, so both its title and the sendError message are checked;
        // the 403 below has none and gets the default page.
        HttpResponse<String> statusPage = send(request("/example/conflict", "text/html"));
        assertEquals(409, statusPage.statusCode());
        assertTrue(statusPage.body().startsWith("<!doctype html>"), statusPage.body());
        assertTrue(statusPage.body().contains("<title>ralmemex-example: conflict</title>"), statusPage.body());
        assertTrue(statusPage.body().contains("<p>Name taken</p>"), statusPage.body());
        assertTrue(statusPage.body().contains("Questions: support@example.com"), statusPage.body());

        HttpResponse<String> defaultPage = send(request("/example/denied", "text/html"));
        assertEquals(403, defaultPage.statusCode());
        assertTrue(defaultPage.body().contains("<h1>Something went wrong</h1>\n<p>No entry</p>"), defaultPage.body());

        // A ResponseStatusException's message holds the status and the quoted reason, and the
        // quotes must come out HTML-escaped in the page.
        HttpResponse<String> escapedPage = send(request("/example/missing", "text/html"));
        assertTrue(escapedPage.body().contains("<p>404 NOT_FOUND &quot;No such thing&quot;</p>"), escapedPage.body());

        // An exception without a message gives an empty paragraph, not the text null.
        HttpResponse<String> noMessagePage = send(request("/example/order/blank", "text/html"));
        assertEquals(500, noMessagePage.statusCode());
        assertTrue(noMessagePage.body().contains("<h1>Something went wrong</h1>\n<p></p>"), noMessagePage.body());
    }

    @Test
    void handlerExceptionsThroughAdvice() throws Exception {
        // Exceptions thrown in handlers answer through the advice: the status follows the
        // exception type, and the message is the exception's own.
        assertAnswer("/example/failure", 500, "Something broke");
        assertAnswer("/example/denied", 403, "No entry");
        assertAnswer("/example/missing", 404, "404 NOT_FOUND \"No such thing\"");
    }

    @Test
    void customizerHandlesExceptionInCauseChain() throws Exception {
        // The handler throws IllegalStateException wrapping OrderException; the customizer finds
        // OrderException in the cause chain and is handed that inner exception, so the message
        // reads out of stock, not wrapped.
        HttpResponse<String> response = send(request("/example/order"));
        assertEquals(422, response.statusCode());
        // error-code, response and the 422 status come from the customizer's exceptionCode,
        // response and httpStatus.
        assertEquals(Map.of("error-code", 1001, "message", "Order refused: out of stock", "response", "try later", "success", false),
                json(response));
    }

    /**
     * Checks an advice answer: the body holds only message and success, with no path.
     */
    private void assertAnswer(String path, int status, String message) throws Exception {
        HttpResponse<String> response = send(request(path));
        assertEquals(status, response.statusCode(), path);
        assertEquals("cattle", response.headers().firstValue("source").orElse(null), path);
        assertEquals(Map.of("message", message, "success", false), json(response), path);
    }

    static class OrderException extends Exception {
        OrderException(String message) {
            super(message);
        }
    }

    @RestController
    static class OrderController {
        @GetMapping("/example/order")
        String order() {
            // The outer exception matches no customizer type, so only its cause makes the
            // customizer apply.
            throw new IllegalStateException("wrapped", new OrderException("out of stock"));
        }

        @GetMapping("/example/order/blank")
        String blank() {
            // Without a message, getMessage answers null.
            throw new IllegalStateException();
        }
    }

    @TestConfiguration
    static class CustomizerConfiguration {

        @Bean
        OrderController orderController() {
            return new OrderController();
        }

        @Bean
        BaseExceptionCustomizer orderExceptionCustomizer() {
            // Matches OrderException and its subclasses anywhere in the cause chain, and answers
            // non-null for every match, so the default response is never used for them.
            return new BaseExceptionCustomizer(OrderException.class) {
                @Override
                protected ExceptionProcessResponse processException(Throwable exception) {
                    return new ExceptionProcessResponse(422, 1001, "Order refused: " + exception.getMessage(), "try later");
                }
            };
        }
    }
}
