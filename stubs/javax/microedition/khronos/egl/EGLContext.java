// Stands in for the device's EGL and GL on the test class path (Robolectric can't run their
// natives). getEGL() gives an EGL10 whose calls do nothing and return true, 0 or null; its
// contexts give a GL11 that draws nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {
	public static EGL getEGL() {
		return (EGL) nothing(EGL10.class);
	}

	public abstract GL getGL();

	static Object nothing(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> result = method.getReturnType();
			if (result == EGLContext.class)
				return new EGLContext() {
					public GL getGL() {
						return (GL) nothing(GL11.class);
					}
				};
			if (result == boolean.class)
				return true;
			if (result == int.class)
				return 0;
			return null;
		});
	}
}
