/*
 * Stand-in for the phone's GPU (a device, not rebuilt), test class path only, ahead of android-all:
 * see javax/microedition/khronos/egl/EGLContext.java. android-all's EGLContextImpl builds a GLImpl,
 * whose class setup needs native code. GLSurfaceView takes its GL from gpustub.ShadowEglHelper.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
