/*
 * Gives the tests request builders aimed at the server's random port, a sender that reads bodies
 * as strings, and JSON decoding into maps.
 */
package org.ralmemex.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Sends real HTTP requests to the example application on its random port.
 */
abstract class ExampleServerTest {

    /**
     * One client is shared by every test; HTTP/1.1 is forced so requests are never upgraded to
     * HTTP/2.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @LocalServerPort
    private int port;

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    HttpRequest.Builder request(String path, String accept) {
        return request(path).header("Accept", accept);
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Numbers decode as Integer and booleans as Boolean, so expected maps can use 1001 and false
     * literally.
     */
    static Map<?, ?> json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readValue(response.body(), Map.class);
    }
}
