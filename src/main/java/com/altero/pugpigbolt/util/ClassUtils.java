/*
 * Creates components by name through reflection. Every failure (a missing class, arguments that
 * fit no constructor, a constructor that throws, or the wrong type) is logged as a warning and
 * gives null rather than an exception.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.lang.reflect.Constructor;

public class ClassUtils {
    /**
     * Creates packageName.className through a public constructor that takes constructorArgs.
     * Returns null when the class is not in this build or cannot be made as a type.
     */
    public static <T> T instanceFromName(String className, String packageName, Class<T> type, Object... constructorArgs) {
        try {
            Class<?> cls = Class.forName(packageName + "." + className);
            for (Constructor<?> constructor : cls.getConstructors()) {
                // Constructors are matched by argument count and tried in getConstructors order,
                // which is unspecified; the first whose parameter types accept the arguments wins.
                if (constructor.getParameterTypes().length == constructorArgs.length) {
                    try {
                        return type.cast(constructor.newInstance(constructorArgs));
                    } catch (IllegalArgumentException ignored) {
                        // the argument types do not fit this constructor
                    }
                }
            }
            App.getLog().w("No constructor of %s fits the arguments", cls.getName());
        } catch (ReflectiveOperationException | ClassCastException e) {
            App.getLog().w("Couldn't create %s.%s: %s", packageName, className, e);
        }
        return null;
    }
}
