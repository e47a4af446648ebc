// Stand-in for the vendor framework's ReflectUtil: creates objects and calls methods by class name.
package com.quaralia.core.utils.reflect;

import java.lang.reflect.Method;

public class ReflectUtil {
    public static Object getObjByClassName(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Creates the class's object and calls its public method of that name whose parameters take the arguments. */
    public static Object invokeMethodHasParame(String className, String methodName, Object[] args) throws Exception {
        Object target = getObjByClassName(className);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length && accepts(m, args)) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
