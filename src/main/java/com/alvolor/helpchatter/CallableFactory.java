package com.alvolor.helpchatter;

import java.util.concurrent.Callable;

public final class CallableFactory {

    /**
     * Create a Callable that returns the given value
     *
     * @param t the value to return
     * @param <T> the type of the callable
     */
    public static <T> Callable<T> constantCallable(T t) {
        // The value is captured once; every call returns that same reference, never a copy.
        return () -> (T) CallableFactory.returnValue(t);
    }

    /**
     * @param t the value to return
     */
    public static Object returnValue(Object t) throws Exception {
        return t;
    }
}
