package org.ralmemex.web;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ralmemex.webmvc.matcher.AntPathRequestMatcher;
import org.ralmemex.webmvc.matcher.RequestMatcher;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Web settings under the {@code web} prefix: static resources and their caching, the paths that
 * security leaves open, the allowed HTTP methods and the error pages.
 */
@ConfigurationProperties(prefix = "web")
public class WebProperties {

    /**
     * Static resource mappings; each maps a URL pattern to directory locations.
     */
    private List<StaticResource> staticResources = new ArrayList<>();

    /**
     * Cache-Control settings shared by every static resource mapping.
     */
    private StaticResourceCache staticResourceCache;

    /**
     * Ant patterns open to GET without authentication.
     */
    private List<String> securityIgnoreStaticResourcePaths = new ArrayList<>();

    /**
     * Ant patterns open to any method without authentication or CSRF token.
     */
    private List<String> securityIgnorePaths = new ArrayList<>();

    /**
     * HTTP methods the firewall lets through; empty keeps the firewall's default.
     */
    private List<String> allowedHttpMethods = new ArrayList<>();

    /**
     * Null when no web.error-page property is set, unlike the lists, which start empty.
     */
    private ErrorPage errorPage;

    /**
     * Null when no web.template-resource property is set.
     */
    private TemplateResource templateResource;

    public List<StaticResource> getStaticResources() {
        return staticResources;
    }

    public void setStaticResources(List<StaticResource> staticResources) {
        // A set list replaces the starting empty one rather than adding to it.
        this.staticResources = staticResources;
    }

    public StaticResourceCache getStaticResourceCache() {
        return staticResourceCache;
    }

    public void setStaticResourceCache(StaticResourceCache staticResourceCache) {
        this.staticResourceCache = staticResourceCache;
    }

    public List<String> getSecurityIgnoreStaticResourcePaths() {
        return securityIgnoreStaticResourcePaths;
    }

    public void setSecurityIgnoreStaticResourcePaths(List<String> securityIgnoreStaticResourcePaths) {
        this.securityIgnoreStaticResourcePaths = securityIgnoreStaticResourcePaths;
    }

    public List<String> getSecurityIgnorePaths() {
        return securityIgnorePaths;
    }

    public void setSecurityIgnorePaths(List<String> securityIgnorePaths) {
        this.securityIgnorePaths = securityIgnorePaths;
    }

    public List<String> getAllowedHttpMethods() {
        return allowedHttpMethods;
    }

    public void setAllowedHttpMethods(List<String> allowedHttpMethods) {
        this.allowedHttpMethods = allowedHttpMethods;
    }

    public ErrorPage getErrorPage() {
        return errorPage;
    }

    public void setErrorPage(ErrorPage errorPage) {
        this.errorPage = errorPage;
    }

    public TemplateResource getTemplateResource() {
        return templateResource;
    }

    public void setTemplateResource(TemplateResource templateResource) {
        this.templateResource = templateResource;
    }

    /**
     * A URL pattern served from directory locations such as {@code classpath:/static/}.
     */
    public static class StaticResource {

        private String urlPattern;

        /**
         * Kept in order; each location should end with a slash, like classpath:/static/.
         */
        private List<String> directoryLocations;

        public String getUrlPattern() {
            return urlPattern;
        }

        public void setUrlPattern(String urlPattern) {
            this.urlPattern = urlPattern;
        }

        public List<String> getDirectoryLocations() {
            return directoryLocations;
        }

        public void setDirectoryLocations(List<String> directoryLocations) {
            this.directoryLocations = directoryLocations;
        }

        /**
         * Matches requests and paths against {@link #getUrlPattern()} as an Ant pattern.
         */
        public RequestMatcher getRequestMatcher() {
            // A new matcher is built from the current pattern on every call. A null pattern gives
            // a matcher that never matches.
            return new AntPathRequestMatcher(urlPattern);
        }
    }

    /**
     * Cache-Control settings for static resources.
     */
    public static class StaticResourceCache {

        /**
         * The test cases show the rules: zero gives no-store or no-cache, a negative duration
         * gives no header at all, and PT1H gives max-age=3600 followed by the set flags.
         */
        private Duration maxAge;

        private boolean mustRevalidate;

        /**
         * Only when max-age is zero does this choose between no-store and no-cache.
         */
        private boolean noStore;

        private boolean cachePrivate;

        /**
         * Public and private may both be set; the test case shows both written into one header.
         */
        private boolean cachePublic;

        private boolean noTransform;

        public Duration getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(Duration maxAge) {
            this.maxAge = maxAge;
        }

        public boolean isMustRevalidate() {
            return mustRevalidate;
        }

        public void setMustRevalidate(boolean mustRevalidate) {
            this.mustRevalidate = mustRevalidate;
        }

        public boolean isNoStore() {
            return noStore;
        }

        public void setNoStore(boolean noStore) {
            this.noStore = noStore;
        }

        public boolean isCachePrivate() {
            return cachePrivate;
        }

        public void setCachePrivate(boolean cachePrivate) {
            this.cachePrivate = cachePrivate;
        }

        public boolean isCachePublic() {
            return cachePublic;
        }

        public void setCachePublic(boolean cachePublic) {
            this.cachePublic = cachePublic;
        }

        public boolean isNoTransform() {
            return noTransform;
        }

        public void setNoTransform(boolean noTransform) {
            this.noTransform = noTransform;
        }
    }

    /**
     * Error pages: one per HTTP status, and a default for the rest.
     */
    public static class ErrorPage {

        /**
         * Keys are HTTP status codes, for example 409 mapped to /err/conflict. Statuses not listed
         * use defaultPage.
         */
        private Map<Integer, String> statusCodePages;

        private String defaultPage;

        public Map<Integer, String> getStatusCodePages() {
            return statusCodePages;
        }

        public void setStatusCodePages(Map<Integer, String> statusCodePages) {
            this.statusCodePages = statusCodePages;
        }

        public String getDefaultPage() {
            return defaultPage;
        }

        public void setDefaultPage(String defaultPage) {
            this.defaultPage = defaultPage;
        }
    }

    /**
     * Where error page templates live, such as {@code classpath:/templates/}, and their suffix.
     */
    public static class TemplateResource {

        /**
         * In the tests, classpath:/templates/ with suffix .html and page /err/conflict renders the
         * template named err/conflict.
         */
        private String directoryLocation;

        private String suffix;

        public String getDirectoryLocation() {
            return directoryLocation;
        }

        public void setDirectoryLocation(String directoryLocation) {
            this.directoryLocation = directoryLocation;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
    }
}
