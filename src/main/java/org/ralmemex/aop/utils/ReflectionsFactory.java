package org.ralmemex.aop.utils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;

/**
 * Class path scanning with Reflections.
 */
public final class ReflectionsFactory {

    private ReflectionsFactory() {
    }

    /**
     * Finds the classes annotated with {@code annotation} under the class path roots that the
     * class loader lists for the default package: the application's class directories, not the
     * whole of every library jar.
     *
     * @param annotation the annotation to look for
     * @return the annotated classes and their subclasses
     */
    public static List<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        // Every call runs a new scan of the class path; a caller that needs the result more than
        // once should keep it.
        Reflections reflections = new Reflections(new ConfigurationBuilder().forPackage(""));
        // Copied into a list the caller may change; the order is whatever the set from Reflections
        // gives.
        return new ArrayList<>(reflections.getTypesAnnotatedWith(annotation));
    }
}
