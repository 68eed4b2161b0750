/*
 * Runs the example application with error pages as template views: the properties point template
 * lookup at classpath:/templates/ with the .html suffix and map status 409 to the page
 * /err/conflict.
 */
package org.ralmemex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Error pages as template views, with the page-use-template system property set before start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "web.template-resource.directory-location=classpath:/templates/",
        "web.template-resource.suffix=.html",
        "web.error-page.status-code-pages.409=/err/conflict"})
class TemplateErrorPageTests extends ExampleServerTest {

    @BeforeAll
    static void useTemplates() {
        // BeforeAll runs before the Spring context for this class is started, so the property is
        // already set when startup reads it.
        System.setProperty("page-use-template", "true");
    }

    @AfterAll
    static void clearTemplates() {
        // Cleared so later test classes in the same JVM do not start with templates switched on.
        System.clearProperty("page-use-template");
    }

    @Test
    void rendersTemplateNamedAfterPage() throws Exception {
        // The page /err/conflict is expected to render the err/conflict template, with the
        // sendError message in its body.
        HttpResponse<String> response = send(request("/example/conflict", "text/html"));
        assertEquals(409, response.statusCode());
        assertTrue(response.body().contains("<title>Template err/conflict</title>"), response.body());
        assertTrue(response.body().contains("<p>Name taken</p>"), response.body());
    }

    /**
     * The default page err/error.html has no template, so the answer falls back to JSON.
     */
    @Test
    void answersJsonWhenNoPageResolves() throws Exception {
        HttpResponse<String> response = send(request("/example/denied", "text/html"));
        assertEquals(403, response.statusCode());
        assertEquals(Map.of("message", "No entry", "success", false), json(response));
    }
}
