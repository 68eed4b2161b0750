package org.ralmemex.aop.utils;

/**
 * Small reflection helpers.
 */
public final class SimpleReflectUtils {

    private SimpleReflectUtils() {
    }

    /**
     * Creates an instance through the no-argument constructor.
     *
     * @param type the class to instantiate
     * @return the new instance
     * @throws IllegalStateException when the class cannot be instantiated
     */
    public static <T> T instance(Class<T> type) {
        try {
            // getDeclaredConstructor also finds a private constructor, but newInstance then fails
            // unless it is accessible from here.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Every reflective failure, including an exception thrown by the constructor itself,
            // leaves as one unchecked exception naming the class.
            throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
        }
    }
}
