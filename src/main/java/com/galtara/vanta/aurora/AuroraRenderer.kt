/*
 * Draws the aurora fragment shader over one full-screen quad with EGL14 and GLES20. Every call
 * comes from the service's GL thread: attach makes a window surface current, resize sets the
 * viewport, draw hands a Frame to the shader's uniforms and swaps, detach drops the window surface
 * and release frees the program, the context and the display.
 */
package com.galtara.vanta.aurora

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AuroraRenderer(private val vertexSource: String, private val fragmentSource: String) {
    /** One frame of shader input, in the order the service passes it. */
    data class Frame(
        val time: Float, val intensity: Float, val day: Float, val wake: Float,
        val offX: Float, val offY: Float,
    )

    // Nullable because the EGL14 "no" constants are null where the native set-up never ran.
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var config: EGLConfig? = null
    private var program = 0
    private var position = -1
    /** uTime, uIntensity, uDay, uWake, uOffset, uResolution. */
    private val uniforms = IntArray(6)
    private var width = 1
    private var height = 1

    /** Two triangles as a strip covering clip space. */
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }

    fun attach(window: Surface) {
        // Display, config and context are made once and kept across surfaces.
        if (context == EGL14.EGL_NO_CONTEXT) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val rgba = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            )
            EGL14.eglChooseConfig(display, rgba, 0, configs, 0, 1, IntArray(1), 0)
            config = configs[0]
            context = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
            )
        }
        surface = EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, surface, surface, context)
        if (program == 0) link()
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        GLES20.glViewport(0, 0, width, height)
    }

    fun draw(frame: Frame) {
        if (surface == EGL14.EGL_NO_SURFACE) return
        GLES20.glUseProgram(program)
        GLES20.glUniform1f(uniforms[0], frame.time)
        GLES20.glUniform1f(uniforms[1], frame.intensity)
        GLES20.glUniform1f(uniforms[2], frame.day)
        GLES20.glUniform1f(uniforms[3], frame.wake)
        GLES20.glUniform2f(uniforms[4], frame.offX, frame.offY)
        GLES20.glUniform2f(uniforms[5], width.toFloat(), height.toFloat())
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        EGL14.eglSwapBuffers(display, surface)
    }

    fun detach() {
        if (surface == EGL14.EGL_NO_SURFACE) return
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        surface = EGL14.EGL_NO_SURFACE
    }

    fun release() {
        // Deleted while a surface may still keep the context current; else it goes with the context.
        GLES20.glDeleteProgram(program)
        program = 0
        detach()
        if (context == EGL14.EGL_NO_CONTEXT) return
        EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        context = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
    }

    private fun link() {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, compile(GLES20.GL_VERTEX_SHADER, vertexSource))
        GLES20.glAttachShader(p, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) Log.e(TAG, "link failed: ${GLES20.glGetProgramInfoLog(p)}")
        program = p
        position = GLES20.glGetAttribLocation(p, "aPosition")
        listOf("uTime", "uIntensity", "uDay", "uWake", "uOffset", "uResolution")
            .forEachIndexed { i, name -> uniforms[i] = GLES20.glGetUniformLocation(p, name) }
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) Log.e(TAG, "compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
        return shader
    }

    companion object {
        private const val TAG = "AuroraRenderer"
    }
}
