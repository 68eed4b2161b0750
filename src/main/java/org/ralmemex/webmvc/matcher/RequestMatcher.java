/*
 * Declares a check of whether a servlet request or a plain path string matches.
 */
package org.ralmemex.webmvc.matcher;

import jakarta.servlet.http.HttpServletRequest;

public interface RequestMatcher {
    boolean matches(HttpServletRequest request);
    boolean matches(String path);
}
