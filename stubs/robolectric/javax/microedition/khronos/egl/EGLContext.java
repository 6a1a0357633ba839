/*
 * Stand-in for the phone's GPU (a device, not rebuilt), test class path only, ahead of android-all.
 * Robolectric loads javax.* classes outside its sandbox, so the old EGL10 / GL10 API that libGDX's
 * Android backend uses (through GLSurfaceView) cannot be shadowed and would reach native code. This
 * class takes the place of android-all's EGLContext: getEGL() hands out one display, one RGB888
 * config with a 16-bit depth buffer, one context (EGLContextImpl beside it) and one surface.
 * Nothing is drawn; libGDX's GL20 calls go to GLES20, which Robolectric
 * shadows.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private static final EGLSurface SURFACE = new EGLSurface() { };
    private static final EGLContext CONTEXT = new EGLContextImpl(1);
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                    case "eglGetCurrentDisplay":
                        return DISPLAY;
                    case "eglCreateContext":
                    case "eglGetCurrentContext":
                        return CONTEXT;
                    case "eglCreateWindowSurface":
                    case "eglCreatePbufferSurface":
                    case "eglGetCurrentSurface":
                        return SURFACE;
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    case "eglChooseConfig":
                        if (args[2] != null && (int) args[3] > 0) ((EGLConfig[]) args[2])[0] = CONFIG;
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        return configAttribute((int) args[2], (int[]) args[3]);
                    default:
                        return defaultValue(method.getReturnType());
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static boolean configAttribute(int attribute, int[] value) {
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

    // Calls that only report success (eglInitialize, eglMakeCurrent, eglSwapBuffers, ...) answer true.
    public static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        if (type == String.class) return "";
        return null;
    }
}
