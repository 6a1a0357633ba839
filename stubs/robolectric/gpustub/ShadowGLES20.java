/*
 * Stand-in for the phone's GPU (a device, not rebuilt): a Robolectric shadow of GLES20, registered
 * for every test in robolectric.properties in place of Robolectric's own, for what libGDX's GL20
 * calls need an answer to: texture and buffer names are handed out, shaders compile and programs
 * link (with no active attributes or uniforms), the context names no extensions. Every other GLES20
 * call does nothing.
 */
package gpustub;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
    private static int lastName;

    @Implementation
    protected static void glGenTextures(int count, int[] names, int offset) {
        for (int i = 0; i < count; i++) names[offset + i] = ++lastName;
    }

    @Implementation
    protected static void glGenBuffers(int count, int[] names, int offset) {
        glGenTextures(count, names, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++lastName;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++lastName;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0 stand-in" : "";
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, IntBuffer params) {
        params.put(params.position(), name == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, IntBuffer params) {
        params.put(params.position(), name == GLES20.GL_LINK_STATUS ? 1 : 0);
    }
}
