/*
 * Static reflection helpers: field reads and writes go through findField, and invoke looks a
 * method up before passing it to invokeMethod. Every lookup uses the getDeclared methods, so only
 * members declared by the named class itself are found, not inherited ones.
 */
package com.pelnelio.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for fields and methods declared by a named class, private ones included.
 * A reflection failure is rethrown as IllegalStateException.
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    public static Object getField(String className, Object obj, String field) {
        try {
            // For a static field the obj argument is ignored and may be null.
            return findField(className, field).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to read " + className + "." + field, e);
        }
    }

    public static void setField(String className, Object obj, String field, Object value) {
        try {
            findField(className, field).set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to write " + className + "." + field, e);
        }
    }

    /**
     * Calls the named method, which takes no arguments.
     */
    public static Object invoke(String className, Object obj, String method) {
        try {
            // getDeclaredMethod with no parameter types finds only the no-argument overload of the
            // named method.
            Method m = Class.forName(className).getDeclaredMethod(method);
            return invokeMethod(obj, m);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to find " + className + "." + method + "()", e);
        }
    }

    /**
     * obj is null for a static method.
     */
    public static Object invokeMethod(Object obj, Method m, Object... args) {
        try {
            m.setAccessible(true);
            // An exception thrown by the called method arrives wrapped in
            // InvocationTargetException, a ReflectiveOperationException, so it too is rethrown as
            // IllegalStateException.
            return m.invoke(obj, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to invoke " + m, e);
        }
    }

    private static Field findField(String className, String field) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(field);
        // setAccessible is what lets private fields be read and written.
        f.setAccessible(true);
        return f;
    }
}
