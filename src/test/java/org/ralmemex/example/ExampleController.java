/*
 * Test endpoints that each make the web module answer one way: a resolved custom argument, a plain
 * runtime exception, an access denial, a ResponseStatusException, and a servlet error sent
 * straight on the response.
 */
package org.ralmemex.example;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Endpoints that set each job of the web module going.
 */
@RestController
@RequestMapping("/example")
public class ExampleController {

    /**
     * Both GET and POST map here so the tests can check that a POST to an ignored path passes
     * without a CSRF token.
     */
    @RequestMapping(value = "/greeting", method = {RequestMethod.GET, RequestMethod.POST})
    public Map<String, String> greeting(CallerArgumentResolver.Caller caller) {
        return Map.of("greeting", "Hello, " + caller.name());
    }

    @GetMapping("/failure")
    public String failure() {
        throw new IllegalStateException("Something broke");
    }

    @GetMapping("/denied")
    public String denied() {
        throw new AccessDeniedException("No entry");
    }

    @GetMapping("/missing")
    public String missing() {
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No such thing");
    }

    /**
     * Answers through the servlet error path, so ExceptionController builds the response.
     */
    @GetMapping("/conflict")
    public void conflict(HttpServletResponse response) throws IOException {
        // sendError throws nothing, so the exception advice never sees this; the container's error
        // dispatch builds the answer, which carries the path field.
        response.sendError(HttpStatus.CONFLICT.value(), "Name taken");
    }
}
