/*
 * Stand-in for the phone's GPU (a device, not rebuilt): a Robolectric shadow, registered for every
 * test in robolectric.properties, of the GLSurfaceView helper that hands the GL10 object to the
 * renderer (libGDX's AndroidGraphics). Robolectric loads javax.microedition.khronos.opengles.GL
 * inside its sandbox but GL10 and EGLContext outside it, so the real helper's
 * EGLContext.getGL() cannot link; this GL is both, names an OpenGL ES 2.0 renderer and draws
 * nothing.
 */
package gpustub;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

    @Implementation
    protected GL createGL() {
        return (GL) Proxy.newProxyInstance(ShadowEglHelper.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString")
                        ? ((int) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0 stand-in" : "")
                        : EGLContext.defaultValue(method.getReturnType()));
    }
}
