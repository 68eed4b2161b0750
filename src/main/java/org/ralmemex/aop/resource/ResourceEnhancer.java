package org.ralmemex.aop.resource;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

/**
 * A resource found by {@link ResourceLoaderEnhancer}.
 */
public class ResourceEnhancer {

    private final Resource resource;

    /**
     * ResourceLoaderEnhancer builds one only after the resource was found to exist.
     */
    public ResourceEnhancer(Resource resource) {
        this.resource = resource;
    }

    /**
     * Opens a new stream over the resource's content; the caller closes it.
     */
    public InputStream getInputStream() throws IOException {
        return resource.getInputStream();
    }
}
