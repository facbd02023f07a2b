/*
 * Stand-in for the Xposed framework's XposedHelpers (the real API is served by no registry): the
 * reflection helpers the module calls, with the real API's signatures and errors.
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class XposedHelpers {
    private static final Map<Object, Map<String, Object>> ADDITIONAL_FIELDS = new WeakHashMap<>();

    private XposedHelpers() {
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException error) {
            throw new ClassNotFoundError(error);
        }
    }

    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName,
            Object... parameterTypesAndCallback) {
        Object last = parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
        if (!(last instanceof XC_MethodHook)) throw new IllegalArgumentException("no callback defined");
        Class<?>[] types = new Class<?>[parameterTypesAndCallback.length - 1];
        for (int index = 0; index < types.length; index++) {
            Object type = parameterTypesAndCallback[index];
            types[index] = type instanceof Class ? (Class<?>) type : findClass((String) type, clazz.getClassLoader());
        }
        return XposedBridge.hookMethod(findMethodExact(clazz, methodName, types), (XC_MethodHook) last);
    }

    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader,
            String methodName, Object... parameterTypesAndCallback) {
        return findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    private static Method findMethodExact(Class<?> clazz, String methodName, Class<?>... types) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException error) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types) + "#exact");
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return callMethod(obj, methodName, new Class<?>[args.length], args);
    }

    /** A null entry of parameter types is taken from the argument's class; the array itself is read. */
    public static Object callMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args) {
        Method method = null;
        for (Class<?> type = obj.getClass(); type != null && method == null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(methodName) && fits(candidate, parameterTypes, args)) {
                    method = candidate;
                    break;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName + "#bestmatch");
        }
        try {
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (IllegalAccessException error) {
            throw new IllegalAccessError(error.getMessage());
        } catch (InvocationTargetException error) {
            throw new InvocationTargetError(error.getCause());
        }
    }

    public static Object newInstance(Class<?> clazz, Object... args) {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            if (!fits(constructor, new Class<?>[args.length], args)) continue;
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            } catch (InvocationTargetException error) {
                throw new InvocationTargetError(error.getCause());
            } catch (ReflectiveOperationException error) {
                throw new InstantiationError(error.getMessage());
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#bestmatch");
    }

    private static boolean fits(Executable executable, Class<?>[] declared, Object[] args) {
        Class<?>[] types = executable.getParameterTypes();
        if (types.length != args.length) return false;
        for (int index = 0; index < types.length; index++) {
            Class<?> wanted = declared[index];
            if (wanted != null ? types[index] != wanted : !accepts(types[index], args[index])) return false;
        }
        return true;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (value == null) return !type.isPrimitive();
        if (!type.isPrimitive()) return type.isInstance(value);
        Class<?> boxed = value.getClass();
        return type == int.class ? boxed == Integer.class : type == boolean.class ? boxed == Boolean.class
                : type == long.class ? boxed == Long.class : type == float.class ? boxed == Float.class
                : type == double.class ? boxed == Double.class : type == byte.class ? boxed == Byte.class
                : type == short.class ? boxed == Short.class : type == char.class && boxed == Character.class;
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException error) {
            throw new IllegalAccessError(error.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException error) {
            throw new IllegalAccessError(error.getMessage());
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException error) {
            throw new IllegalAccessError(error.getMessage());
        }
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        try {
            return findField(clazz, fieldName).get(null);
        } catch (IllegalAccessException error) {
            throw new IllegalAccessError(error.getMessage());
        }
    }

    public static Object setAdditionalInstanceField(Object obj, String key, Object value) {
        synchronized (ADDITIONAL_FIELDS) {
            return ADDITIONAL_FIELDS.computeIfAbsent(obj, ignored -> new HashMap<>()).put(key, value);
        }
    }

    public static Object getAdditionalInstanceField(Object obj, String key) {
        synchronized (ADDITIONAL_FIELDS) {
            Map<String, Object> fields = ADDITIONAL_FIELDS.get(obj);
            return fields == null ? null : fields.get(key);
        }
    }
}
