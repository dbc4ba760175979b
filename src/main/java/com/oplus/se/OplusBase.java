package com.oplus.se;

import android.util.Log;

import com.quanenix.nfc.OplusEditor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection access to an object of the Secure Element app, for the oplus extensions.
 */
public class OplusBase<T> extends OplusEditor<T> {

    public OplusBase(T target) {
        super(target);
    }

    /**
     * Calls like callTargetMethod; any failure is logged and gives null.
     */
    public <E> E callTargetMethodNoException(String methodName, Object... args) {
        // Only a RuntimeException becomes null here; an Error still propagates to the caller.
        try {
            return callTargetMethod(methodName, args);
        } catch (RuntimeException e) {
            Log.e(mTag, "callTargetMethodNoException failed", e);
            return null;
        }
    }

    /**
     * Invokes the method that obj's class declares under methodName, taking the first one whose
     * parameters accept args. Exceptions thrown by that method arrive as InvocationTargetException.
     */
    public <E> E callTargetDeclaredMethod(Object obj, String methodName, Object... args)
            throws InvocationTargetException {
        // getDeclaredMethods covers obj's own class only, not inherited methods. Its order is
        // unspecified, so with two matching overloads either one may be picked.
        for (Method method : obj.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    // Needed for private methods; without it invoke throws IllegalAccessException
                    // and the call gives null.
                    method.setAccessible(true);
                    return (E) method.invoke(obj, args);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Log.e(mTag, "callTargetDeclaredMethod failed", e);
                    return null;
                }
            }
        }
        Log.e(mTag, "callTargetDeclaredMethod: no method " + methodName);
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any parameter type, so two overloads that differ only there
            // are not told apart.
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
