/*
 * Hides whether a resource is loaded from its own URI or from a supplied stream, so validators
 * just call load, read getResource, then unload.
 */
package com.telroria.tvdcc.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Handles access to an Xtext {@link Resource}. 
 */
public interface ResourceHandler {
    void load() throws IOException; 
    void unload();
    Resource getResource();
    
    /**
     * Loads from the resource's own URI using the given options.
     */
    public static ResourceHandler from (final Resource resource, final Map<Object, Object> loadOptions) {
        return new ResourceHandler() {
            @Override
            public void load() throws IOException {
                resource.load(loadOptions);
            }
            @Override
            public void unload() {
                // Discards the loaded contents so the resource holds no parsed model afterwards.
                resource.unload();
            }
            @Override
            public Resource getResource() {
                return resource;
            }           
        };
    }
    
    /**
     * The stream is consumed when load is called, not when the handler is created.
     */
    public static ResourceHandler from (final Resource resource, final InputStream inputStream, final Map<Object, Object> loadOptions) {
        return new ResourceHandler() {
            @Override
            public void load() throws IOException {
                resource.load(inputStream, loadOptions);
            }
            @Override
            public void unload() {
                resource.unload();
            }
            @Override
            public Resource getResource() {
                return resource;
            }           
        };
    }

}
