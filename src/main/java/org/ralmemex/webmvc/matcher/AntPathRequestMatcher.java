package org.ralmemex.webmvc.matcher;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

/**
 * Matches against one Ant-style pattern. A path without a leading slash is matched as if it had
 * one, so {@code err/404.html} matches {@code /err/**}.
 */
public class AntPathRequestMatcher implements RequestMatcher {

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

    private final String pattern;

    public AntPathRequestMatcher(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Matches the request's path within the application.
     */
    @Override
    public boolean matches(HttpServletRequest request) {
        // The path within the application leaves out the context path, so patterns are written
        // without it.
        return matches(URL_PATH_HELPER.getPathWithinApplication(request));
    }

    @Override
    public boolean matches(String path) {
        // Null on either side means no match rather than an exception.
        if (pattern == null || path == null) {
            return false;
        }
        return PATH_MATCHER.match(pattern, path.startsWith("/") ? path : "/" + path);
    }
}
