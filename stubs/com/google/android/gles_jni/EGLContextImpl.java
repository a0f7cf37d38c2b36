// Stand-in for the device's EGL context (com.google.android.gles_jni.EGLContextImpl): its GL is
// a java.lang.reflect.Proxy doing GL10/GL11/GL11Ext in place of the GPU. It hands out texture
// names from glGenTextures and accepts every other call; nothing is drawn.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EGLContextImpl extends EGLContext {
	private static int textureNames = 0;
	long mEGLContext;
	private GL gl;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		if (gl == null) {
			gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(),
					new Class<?>[] { GL10.class, GL11.class, GL11Ext.class },
					(proxy, method, args) -> {
						if (method.getName().equals("glGenTextures")) {
							int[] names = (int[]) args[1];
							for (int i = 0; i < (Integer) args[0]; i++) {
								names[(Integer) args[2] + i] = ++textureNames;
							}
						}
						// Every query answers false, 0 or null, so glGetError always reports no
						// error.
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						return type.isPrimitive() && type != void.class ? 0 : null;
					});
		}
		return gl;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return (int) mEGLContext;
	}
}
