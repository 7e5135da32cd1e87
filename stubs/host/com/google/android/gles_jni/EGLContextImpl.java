/*
 * A context whose getGL, unlike Android's, which calls the driver, gives a GL10-only proxy
 * returning false, 0 or null for every call; glGen* calls fill the array with counter values.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Host stand-in for the GPU (see EGLImpl): an EGL10 context whose GL10 calls do nothing, but for
 * glGen* handing out fresh names, so textures made through it have real ids.
 */
public class EGLContextImpl extends EGLContext {
    private static final AtomicInteger names = new AtomicInteger();
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().startsWith("glGen") && args != null && args[1] instanceof int[]) {
                            int[] out = (int[]) args[1];
                            for (int i = 0; i < (Integer) args[0]; i++)
                                out[(Integer) args[2] + i] = names.incrementAndGet();
                        }
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class)
                            return false;
                        if (type == int.class)
                            return 0;
                        return null;
                    }
                });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
