/*
 * Wraps a class loaded by name so that its public static methods serve as the callbacks of an
 * AndroidActivityListener. For each callback name, the constructor looks up the parameter types
 * declared by AndroidActivityListener and resolves a matching static method once, turning it into
 * a FunctionProxy. Each override then passes its arguments through callFunctionOrLog, which logs
 * and swallows any failure and returns null. Key handlers turn that null into false. If no
 * matching method exists, the callback becomes a proxy that does nothing.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AndroidActivityListeners {
    /**
     * Uniform call target for every callback, whether it is a real static method, one that skips
     * the first argument, or a no-op.
     */
    private interface FunctionProxy {
        Object call(Object... args) throws Exception;
    }

    private static class AndroidActivityListenerImpl extends AndroidActivityListener {
        private final FunctionProxy onRestart;
        private final FunctionProxy onStart;
        private final FunctionProxy onStop;
        private final FunctionProxy onPause;
        private final FunctionProxy onResume;
        private final FunctionProxy onKeyDown;
        private final FunctionProxy onSaveInstanceState;
        private final FunctionProxy onKeyUp;
        private final FunctionProxy onActivityResult;

        private final XLogger _log = XLoggerFactory.getXLogger(getClass());

        /**
         * Every lookup happens here, so a listener method's presence is fixed at construction
         * time. An unknown callback name makes getMethodParameterTypes throw
         * IllegalArgumentException out of this constructor.
         */
        public AndroidActivityListenerImpl(Class<?> listener) {
            onRestart = createFunction(listener, AndroidActivityListener.class, "onRestart");
            onStart = createFunction(listener, AndroidActivityListener.class, "onStart");
            onStop = createFunction(listener, AndroidActivityListener.class, "onStop");
            onPause = createFunction(listener, AndroidActivityListener.class, "onPause");
            onResume = createFunction(listener, AndroidActivityListener.class, "onResume");
            onKeyDown = createFunction(listener, AndroidActivityListener.class, "onKeyDown");
            onSaveInstanceState = createFunction(listener, AndroidActivityListener.class, "onSaveInstanceState");
            onKeyUp = createFunction(listener, AndroidActivityListener.class, "onKeyUp");
            onActivityResult = createFunction(listener, AndroidActivityListener.class, "onActivityResult");
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            callFunctionOrLog(_log, onActivityResult, activity, requestCode, resultCode, data);
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // A null result means no handler, a failed call or a handler returning null, and all
            // of these count as not handled.
            Boolean result = (Boolean)callFunctionOrLog(_log, onKeyDown, activity, keyCode, event);
            return result == null ? false : result.booleanValue();
        }

        @Override
        public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
            Boolean result = (Boolean)callFunctionOrLog(_log, onKeyUp, activity, keyCode, event);
            return result == null ? false : result.booleanValue();
        }

        @Override
        public void onPause(Activity activity) {
            callFunctionOrLog(_log, onPause, activity);
        }

        @Override
        public void onRestart(Activity activity) {
            callFunctionOrLog(_log, onRestart, activity);
        }

        @Override
        public void onResume(Activity activity) {
            callFunctionOrLog(_log, onResume, activity);
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
            callFunctionOrLog(_log, onSaveInstanceState, activity, outState);
        }

        @Override
        public void onStart(Activity activity) {
            callFunctionOrLog(_log, onStart, activity);
        }

        @Override
        public void onStop(Activity activity) {
            callFunctionOrLog(_log, onStop, activity);
        }
    }

    private static class EmptyFunction implements FunctionProxy {
        @Override
        public Object call(Object... args) {
            return null;
        }
    }

    /**
     * Used when the listener's static method omits the first parameter of the callback signature.
     * For example, onKeyDown(activity, 82, event) invokes the method with (82, event).
     */
    private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy {
        private final Method method;

        public StaticMethodOptionalFirstArgumentProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // args always holds at least one element here, because createFunction only builds this
            // proxy when the signature has parameters and every override passes the activity
            // first.
            Object[] real_args = new Object[args.length - 1];
            System.arraycopy(args, 1, real_args, 0, real_args.length);
            // A null target is accepted by Method.invoke only for static methods. Boxed ints such
            // as keyCode are unboxed to match int parameters.
            return method.invoke(null, real_args);
        }
    }

    private static class StaticMethodProxy implements FunctionProxy {
        private final Method method;

        public StaticMethodProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            return method.invoke(null, args);
        }
    }

    /**
     * Catches every Exception, including InvocationTargetException wrapping what the listener
     * threw, so one faulty callback cannot break the activity lifecycle path.
     */
    private static Object callFunctionOrLog(XLogger log, FunctionProxy function, Object... args) {
        Object retVal = null;

        try {
            retVal = function.call(args);
        } catch (Exception e) {
            log.error("Failed to call method", e);
        }

        return retVal;
    }

    private static FunctionProxy createFunction(Class<?> listener, Class<?> klass, String name) {
        return createFunction(listener, name, getMethodParameterTypes(klass, name));
    }

    /**
     * Resolution order is the full signature first, then the signature without its first type,
     * then a no-op.
     */
    private static FunctionProxy createFunction(Class<?> listener, String name, Class<?>... parameters) {
        FunctionProxy proxy;

        try {
            // getMethod finds only public methods, including inherited ones, so non-public
            // listener methods are never picked up.
            Method method = listener.getMethod(name, parameters);
            proxy = new StaticMethodProxy(method);
        } catch (NoSuchMethodException e) {
            try {
                if (parameters.length > 0) {
                    Class<?>[] real_parameters = new Class<?>[parameters.length - 1];
                    System.arraycopy(parameters, 1, real_parameters, 0, real_parameters.length);

                    Method method = listener.getMethod(name, real_parameters);

                    // Returns directly, skipping the EmptyFunction assignment below.
                    return new StaticMethodOptionalFirstArgumentProxy(method);
                }
            } catch (NoSuchMethodException innerE) {
            }
            // Reached when the signature has no parameters or neither lookup succeeds. The inner
            // exception is deliberately ignored.
            proxy = new EmptyFunction();
        }

        return proxy;
    }

    /*
     * creates a static listener
     */
    public static AndroidActivityListener createStaticListener(final String listenerClassName) throws ClassNotFoundException {
        // Throws ClassNotFoundException if the name cannot be loaded, and nothing is cached
        // between calls.
        Class<?> listener = Class.forName(listenerClassName);

        return new AndroidActivityListenerImpl(listener);
    }

    /**
     * Picks the first public method with this name in the order getMethods returns them, so
     * overloads are not distinguished.
     */
    private static Class<?>[] getMethodParameterTypes(Class<?> klass, String name) {
        for (Method m : klass.getMethods()) {
            if (name.equals(m.getName())) {
                return m.getParameterTypes();
            }
        }

        final String msg = String.format(Locale.ENGLISH, "No method %s in class %s", name, klass.getName());
        throw new IllegalArgumentException(msg);
    }
}
