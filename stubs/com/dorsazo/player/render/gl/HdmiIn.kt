// Stand-in for the GL renderer that RkHdmiService draws the HDMI-in picture with (an EGL core, its
// off-screen and client window surfaces, the OES texture, the quad and the shader that draws it):
// a renderer is not rebuilt here, so these hold no EGL or GL state and draw nothing.
package com.dorsazo.player.render.gl

import android.opengl.EGLContext
import android.view.Surface

/** The EGL display and context, shared with [sharedContext] when given. */
class HdmiIn(sharedContext: EGLContext?, flags: Int) {
    fun release() {}
}

/** The off-screen surface whose context owns the OES texture. */
class HdmiRenderer(hdmiIn: HdmiIn, width: Int, height: Int) {
    fun makeCurrent() {}
    fun release() {}
}

/** A window surface on a client's [Surface]. */
class ClientRenderer(hdmiIn: HdmiIn?, surface: Surface, releaseSurface: Boolean) {
    fun makeCurrent() {}
    fun swapBuffers() {}
    fun release() {}
}

/** The shader program that draws an OES texture on a quad. */
class GlRenderer {
    fun draw(quad: Quad, textureId: Int, texMatrix: FloatArray) {}
    fun release() {}
}

class Quad

class OesTexture private constructor(val textureId: Int) {
    fun release() {}

    companion object {
        private var nextId = 1

        @Synchronized
        fun createOesTexture() = OesTexture(nextId++)
    }
}
