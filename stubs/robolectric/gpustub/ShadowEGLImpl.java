/*
 * Stand-in for the phone's GPU (a device, not rebuilt): a Robolectric shadow of the old EGL10
 * implementation that libGDX's Android backend reaches through GLSurfaceView. It hands out one
 * display, one RGB888 config with a 16-bit depth buffer, one context and one surface; nothing is drawn.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package gpustub;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLContext CONTEXT = new EGLContextImpl(1);
    private static final EGLSurface SURFACE = new EGLSurfaceImpl(1);
    private static final EGLConfig CONFIG = (EGLConfig) ReflectionHelpers.callConstructor(
            ReflectionHelpers.loadClass(ShadowEGLImpl.class.getClassLoader(), "com.google.android.gles_jni.EGLConfigImpl"),
            ClassParameter.from(long.class, 1L));

    @Implementation
    protected static void __staticInitializer__() {
        // The real one binds native code that this machine does not have.
    }

    @Implementation
    protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = CONFIG;
        count[0] = 1;
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL10.EGL_RED_SIZE:
            case EGL10.EGL_GREEN_SIZE:
            case EGL10.EGL_BLUE_SIZE:
                value[0] = 8;
                return true;
            case EGL10.EGL_DEPTH_SIZE:
                value[0] = 16;
                return true;
            case EGL10.EGL_ALPHA_SIZE:
            case EGL10.EGL_STENCIL_SIZE:
            case EGL10.EGL_SAMPLES:
            case EGL10.EGL_SAMPLE_BUFFERS:
                value[0] = 0;
                return true;
            default:
                return false;
        }
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return CONTEXT;
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return SURFACE;
    }

    @Implementation
    protected EGLContext eglGetCurrentContext() {
        return CONTEXT;
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }
}
