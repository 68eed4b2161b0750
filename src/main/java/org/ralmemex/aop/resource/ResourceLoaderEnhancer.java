package org.ralmemex.aop.resource;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Looks resources up through Spring's {@link ResourceLoader}, answering null where nothing is
 * found.
 */
public class ResourceLoaderEnhancer {

    private final ResourceLoader resourceLoader;

    public ResourceLoaderEnhancer(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /**
     * @param location a location such as {@code classpath:/templates/error.html}
     * @return the resource, or null when it does not exist
     */
    public ResourceEnhancer getResource(String location) {
        Resource resource = resourceLoader.getResource(location);
        // A ResourceLoader hands back a resource even for a missing location, so existence is
        // checked here and a miss becomes null.
        return resource.exists() ? new ResourceEnhancer(resource) : null;
    }

    /**
     * Same as {@link #getResource(List, String, boolean)} where existing is enough.
     */
    public ResourceEnhancer getResource(List<String> directoryLocations, String path) {
        return getResource(directoryLocations, path, false);
    }

    /**
     * Tries each directory location in order as location + path.
     *
     * @param directoryLocations locations ending with a slash, such as {@code classpath:/static/}
     * @param path               the path relative to each location
     * @param readable           whether the resource must also be readable
     * @return the first resource found, or null
     */
    public ResourceEnhancer getResource(List<String> directoryLocations, String path, boolean readable) {
        // List order is priority: the first location holding the path wins even if a later one
        // holds it too. An empty list answers null.
        for (String directoryLocation : directoryLocations) {
            // Plain concatenation with no separator, so classpath:/static plus a.css gives
            // classpath:/statica.css; locations need their trailing slash.
            Resource resource = resourceLoader.getResource(directoryLocation + path);
            // Readability is checked only when the caller asks for it.
            if (resource.exists() && (!readable || resource.isReadable())) {
                return new ResourceEnhancer(resource);
            }
        }
        return null;
    }
}
