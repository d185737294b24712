/*
 * The start: plays the system's part for the wallpaper under Robolectric, which stands in for
 * Android (its EGL14 and GLES20 stand in for the GPU). It finds the service through the manifest's
 * wallpaper intent and meta-data, binds it, creates the engine, hands it a phone-sized surface,
 * shows it, lets about a second of frames run, scrolls the launcher to its last page, turns the
 * screen off and on and reads the theme colours, printing each result.
 * Run: mvn -B test -Dtest=AuroraHost
 */
package com.galtara.vanta.aurora

import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuroraHost {
    @Test
    fun start() {
        val engine = bind()
        show(engine)
        repeat(30) { beat(engine) }
        println("after a second: ${frame(engine)}")
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0)
        repeat(15) { beat(engine) }
        println("last page:      ${frame(engine)}")
        engine.onVisibilityChanged(false)
        screenOff()
        show(engine)
        beat(engine)
        println("waking:         ${frame(engine)}")
        println("colours:        ${engine.onComputeColors()}")
    }
}

/**
 * Robolectric keeps each Choreographer's vsync listener from one test to the next, and the first
 * listener takes every vsync, so bind disposes the Choreographer of the engine bound before.
 */
private var last: WallpaperService.Engine? = null

/**
 * Finds the wallpaper as the system's picker does, binds the service, creates its engine and hands
 * it the engine's own surface holder, created and sized like a phone's screen.
 */
fun bind(): AuroraWallpaperService.AuroraEngine {
    last?.let { ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField(it, "choreographer"), "dispose") }
    // Frames run only when beat moves the clock, and a vsync is due as soon as it is asked for.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ZERO)
    val app = RuntimeEnvironment.getApplication()
    val found = app.packageManager.queryIntentServices(
        Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA
    ).single()
    // Reads the android.service.wallpaper meta-data and checks BIND_WALLPAPER.
    val info = WallpaperInfo(app, found)
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(info.serviceName) as Class<AuroraWallpaperService>)
        .create().bind().get()
    val engine = service.onCreateEngine() as AuroraWallpaperService.AuroraEngine
    val holder = engine.surfaceHolder
    engine.onCreate(holder)
    engine.onSurfaceCreated(holder)
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 2400)
    last = engine
    return engine
}

fun show(engine: WallpaperService.Engine) {
    engine.onVisibilityChanged(true)
    idle(engine)
}

/**
 * One frame slot (or ms) of real time. The fake clock that paces the Choreographer is brought level
 * with System.nanoTime, which the engine reads too, and the GL thread runs what is due, twice: a
 * delayed frame callback asks for its vsync when its delay is up, and the second pass delivers it.
 */
fun beat(engine: WallpaperService.Engine, ms: Long = 34) {
    Thread.sleep(ms)
    repeat(2) {
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - SystemClock.uptimeNanos()))
        idle(engine)
    }
}

/** The system's screen-off broadcast, delivered on the main thread. */
fun screenOff() {
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
}

/** Runs what is due on the engine's GL thread. */
fun idle(engine: WallpaperService.Engine) =
    shadowOf(ReflectionHelpers.getField<HandlerThread>(engine, "thread").looper).idle()

/** The Frame the engine would hand its renderer at nowNs. */
fun frame(engine: WallpaperService.Engine, nowNs: Long = System.nanoTime()): AuroraRenderer.Frame =
    ReflectionHelpers.callInstanceMethod(engine, "currentFrame", ClassParameter.from(Long::class.java, nowNs))
