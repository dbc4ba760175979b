package com.quanenix.nfc;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.stream.Stream;

/**
 * System API for OplusEditor of T(target)
 * OplusEditor gives vendor an easy way to extend android by using
 * targetField get, set and call targetMethod directly
 */
public class OplusEditor<T> {
    /**
     * Null when built from a Class. Field and method calls then return null until
     * callConstructorAndSetTarget sets it.
     */
    protected T target;
    protected String mTag;
    protected Class clazz;
    public OplusEditor(Class clazz) {
        this.clazz = clazz;
        this.mTag = "Nfc-" + clazz.getSimpleName();
    }
    public OplusEditor(T target) {
        // clazz is the runtime class of target, which may be a subclass of T.
        this(target.getClass());
        this.target = target;
    }

    /**
     * get the value of targetField
     * @param fieldName the field to get
     * @return the value of fieldName
     */
    public <E> E getTargetField(String fieldName) {
        if (target == null) {
            Log.d(mTag, "target is null, getTargetField failed");
            return null;
        }
        try {
            // getDeclaredField sees only fields declared by the runtime class itself, not
            // inherited ones.
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // The cast is unchecked under erasure. A wrong E fails at the caller's assignment, not
            // here. A null return can also mean the field holds null.
            return (E) field.get(target);
        } catch (NoSuchFieldException | SecurityException
                | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
            Log.d(mTag, "getTargetField failed");
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
        }
        return null;
    }

    public T getTarget() {
        return target;
    }

    /**
     * set value to targetField
     * @param fieldName the field to set value to
     * @param value the value of fieldName will be set to
     */
    public <E> void setTargetField(String fieldName, E value) {
        if (target == null) {
            Log.d(mTag, "target is null, setTargetField failed");
            return;
        }
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a primitive field the value is unboxed. A mismatched type throws
            // IllegalArgumentException, which is only logged.
            field.set(target, value);
        } catch (NoSuchFieldException | SecurityException
                | IllegalArgumentException | IllegalAccessException e) {
            Log.d(mTag, "getTargetField failed");
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
        }
    }

    /**
     * to call a method of targetClass specified by methodName
     * and return invacation value
     * @param methodName name of method to be called
     * @param args parameters of methodName
     * @return the return value of methodName
     */
    public <E> E callTargetMethod(String methodName, Object... args) {
        if (target == null) {
            Log.d(mTag, "target is null, callTargetMethod failed");
            return null;
        }
        try {
            // Parameter types come from the runtime argument values, with boxed values mapped to
            // primitives. A method declared with Integer, or with a supertype such as Object, is
            // then not found.
            Class[] uArgs = Stream.of(args).map(i -> getObjectClass(i))
                    .toArray(size -> new Class[size]);
            Method method = target.getClass().getDeclaredMethod(methodName, uArgs);
            method.setAccessible(true);
            // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException
            // and become a null return.
            return (E) method.invoke(target, args);
        } catch (NoSuchMethodException | SecurityException
                | IllegalArgumentException | IllegalAccessException e) {
            Log.d(mTag, "callTargetMethod failed");
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.d(mTag, "callTargetMethodNoException failed");
        }
        return null;
    }

    /** callTargetPublicMethod
     *
     * @param obj, the call method class instance
     * @param methodName, the name of call mehtod
     * @param uArgs, the type of call method's parameter
     * @param args, the value of call method's parameter
     * @return the return value of methodName
     */
    public <E> E callTargetPublicMethod(Object obj, String methodName, Class[] uArgs, Object[] args) {
        if (obj == null) {
            Log.d(mTag, "target is null, callTargetMethod failed");
            return null;
        }
        try {
            // getMethod finds public methods, including inherited ones. The explicit uArgs lets
            // boxed or supertype parameters match.
            Method method = obj.getClass().getMethod(methodName, uArgs);
            method.setAccessible(true);
            return (E) method.invoke(obj, args);
        } catch (NoSuchMethodException | SecurityException
                | IllegalArgumentException | IllegalAccessException e) {
            Log.e(mTag, "callTargetPublicMethod failed", e);
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.d(mTag, "callTargetMethodNoException failed");
        }
        return null;
    }

    /**
     * Target instance must be null, otherwise return null
     * call specified constructor to generate target and return target
     * @param constructor constructor to be called
     * @param args parmeters of constructor
     * @return the instance of target
     */
    public T callConstructorAndSetTarget(Constructor constructor, Object... args) {
        // The target can be set only once. Later calls return null and keep the existing target.
        if (target != null) {
            Log.d(mTag, "target already initialized, callConstructor failed");
            return null;
        }
        this.target = callConstructor(constructor, args);
        return target;
    }

    /**
     * get specified constructor specified by uArgs
     * @param uArgs the type of constructor
     * @return return constructor if successfully get, otherwise return null
     */
    public Constructor getConstructor(Class... uArgs) {
        Constructor constructor = null;
        try {
            // Only public constructors are found. A failed lookup throws instead of returning
            // null.
            constructor = clazz.getConstructor(uArgs);
            constructor.setAccessible(true);
        } catch (NoSuchMethodException | SecurityException |
                IllegalArgumentException e) {
            e.printStackTrace();
            Log.d(mTag, "callConstructor failed");
            throw new RuntimeException("Constructor call failed");
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
            constructor = null;
        }
        return constructor;
    }

    /**
     * call constructor and return the instance of corresponding class
     * @param constructor constructor to be called
     * @param args parmeters of constructor
     * @return generated instance
     */
    public T callConstructor(Constructor constructor, Object... args) {
        T instance = null;
        try {
            constructor.setAccessible(true);
            // An abstract class or an exception thrown inside the constructor yields null. Access
            // and argument errors are rethrown as RuntimeException.
            instance = (T) constructor.newInstance(args);
        } catch (SecurityException | IllegalArgumentException |
                IllegalAccessException e) {
            e.printStackTrace();
            Log.d(mTag, "callConstructor failed");
            throw new RuntimeException("Constructor call failed");
        } catch (ClassCastException e) {
            Log.d(mTag, "type conversion failed");
            instance = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Maps boxed values to primitive classes for method lookup. For example, 5 gives int.class and
     * "a" gives String.class. null gives null, which no method's parameter matches.
     */
    private Class getObjectClass(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Integer) {
            return int.class;
        }
        if (obj instanceof Long) {
            return long.class;
        }
        if (obj instanceof Boolean) {
            return boolean.class;
        }
        if (obj instanceof Float) {
            return float.class;
        }
        if (obj instanceof Double) {
            return double.class;
        }
        if (obj instanceof Byte) {
            return byte.class;
        }
        if (obj instanceof Short) {
            return short.class;
        }
        if (obj instanceof Character) {
            return char.class;
        }
        if (obj instanceof Void) {
            return void.class;
        }
        /* You can add any other primitive types mapping here */
        return obj.getClass();
    }
}
