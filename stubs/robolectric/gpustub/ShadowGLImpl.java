/*
 * Stand-in for the phone's GPU (a device, not rebuilt): a Robolectric shadow of the old GL10
 * implementation that GLSurfaceView hands to libGDX's renderer. It names an OpenGL ES 2.0 context
 * and ignores the viewport; libGDX draws through GLES20, which Robolectric shadows itself.
 */
package gpustub;

import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
public class ShadowGLImpl {

    @Implementation
    protected static void __staticInitializer__() {
        // The real one binds native code that this machine does not have.
    }

    @Implementation
    protected String glGetString(int name) {
        switch (name) {
            case GL10.GL_VERSION:
                return "OpenGL ES 2.0 stand-in";
            case GL10.GL_EXTENSIONS:
                return "";
            default:
                return "stand-in";
        }
    }

    @Implementation
    protected void glViewport(int x, int y, int width, int height) {
    }
}
