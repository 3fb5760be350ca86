/*
 * Stand-in for jacob's Dispatch, off Windows (see README): calls a member of the stand-in object
 * by its name, with the given arguments, and wraps the answer in a Variant.
 */
package com.jacob.com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Dispatch {

    private final Object object;

    protected Dispatch(Object object) {
        this.object = object;
    }

    public static Variant call(Dispatch target, String name, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Variant ? ((Variant) args[i]).value : args[i];
        }
        for (Method method : target.object.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return new Variant(method.invoke(target.object, values));
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(name + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Member not found: " + name);
    }
}
