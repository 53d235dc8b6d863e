// Stands in for the device's EGL on the test class path (Robolectric can't run EGL's natives):
// only the members Jview calls. EGLContext.getEGL() hands out an EGL10 that makes no display.
package javax.microedition.khronos.egl;

/**
 * Declares only part of Android's EGL10: the real interface has more, such as eglGetConfigAttrib.
 */
public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = null;
	EGLContext EGL_NO_CONTEXT = null;
	EGLSurface EGL_NO_SURFACE = null;

	boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);

	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes);

	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes);

	boolean eglDestroyContext(EGLDisplay display, EGLContext context);

	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

	EGLDisplay eglGetDisplay(Object display);

	int eglGetError();

	boolean eglInitialize(EGLDisplay display, int[] version);

	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

	boolean eglTerminate(EGLDisplay display);
}
