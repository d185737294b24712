/*
 * Runs an animated live wallpaper whose GL work all happens on one background handler thread, with
 * engine callbacks posting work there in order. Becoming visible rereads settings and starts a
 * Choreographer frame loop; each beat steps animation time, eases offsets toward the scroll and
 * tilt targets, and passes a Frame snapshot to the renderer. Surface callbacks attach, resize and
 * detach the renderer, and surface destruction waits for the thread. A screen-off broadcast marks
 * the next visible transition as a wake, which drives a short wake value in frames. Reported theme
 * colours come from the current aura.
 */
package com.galtara.vanta.aurora

import android.app.WallpaperColors
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.Choreographer
import android.view.SurfaceHolder
import androidx.compose.ui.graphics.toArgb
import com.galtara.vanta.core.Aura
import com.galtara.vanta.core.VantaAuras
import com.galtara.vanta.core.VantaConfig
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos

/**
 * Live wallpaper that renders the aurora shader on a dedicated GL thread,
 * paced by a Choreographer frame callback.
 */
class AuroraWallpaperService : WallpaperService() {
    /**
     * Each engine owns its own thread, renderer and render state.
     */
    override fun onCreateEngine(): Engine = AuroraEngine()

    /**
     * Reads a whole raw resource as text and closes the stream afterwards.
     */
    private fun raw(id: Int): String =
        resources.openRawResource(id).bufferedReader().use { it.readText() }

    inner class AuroraEngine : Engine() {

        // GL + all renderer state live on this thread.
        private val thread = HandlerThread("vanta-aurora-gl").apply { start() }
        /**
         * Posted blocks run in order on one looper, so attach runs before resize, and resize
         * before draw.
         */
        private val gl = Handler(thread.looper)
        /**
         * Both raw resources are read while the engine is constructed, on the calling thread.
         */
        private val renderer = AuroraRenderer(raw(R.raw.aurora_vert), raw(R.raw.liquid_frag))
        private val config = VantaConfig(this@AuroraWallpaperService)

        // Render state — touched on the GL thread only.
        private var time = 0.0
        private var lastFrameNs = 0L           // 0 = next frame steps dt = 0
        /**
         * Cached day factor, refreshed by step at most once a minute.
         */
        private var day = 0f
        private var dayCheckedMs = 0L
        private var offX = 0f
        private var offY = 0f
        /**
         * Fraction 0..1 built from the configured percentage, so 60 becomes 0.6.
         */
        private var intensity = 0.6f
        @Volatile private var targetOffX = 0f  // written from the offset callback
        @Volatile private var targetOffY = 0f
        @Volatile private var scrollGain = 1f  // set from look.wall_depth
        @Volatile private var tiltGain = 1f
        /**
         * Volatile because onComputeColors reads it off the GL thread.
         */
        @Volatile private var aura: Aura = VantaAuras.default
        /** nanoTime of the last wake (screen off -> on), or -1. */
        private var wakeStartNs = -1L

        private lateinit var choreographer: Choreographer // obtained on the GL thread in onCreate
        /**
         * running gates doFrame; scheduled keeps the frame callback from being posted twice.
         */
        private var running = false
        private var scheduled = false

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Without this, onOffsetsChanged would not deliver launcher scroll offsets.
            setOffsetNotificationsEnabled(true)
            // Choreographer.getInstance is per thread, so it must be fetched on the GL looper for
            // frame callbacks to run there.
            gl.post { choreographer = Choreographer.getInstance() }
            this@AuroraWallpaperService.registerReceiver(
                screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF),
                Context.RECEIVER_NOT_EXPORTED
            )
        }

        override fun onDestroy() {
            // unregisterReceiver throws if the receiver is not registered, so the error is
            // swallowed.
            runCatching { this@AuroraWallpaperService.unregisterReceiver(screenOff) }
            // Runs after any GL work already queued, then quits the thread.
            gl.post {
                running = false
                renderer.release()
                thread.quitSafely()
            }
            super.onDestroy()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            gl.post { renderer.attach(holder.surface) }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            gl.post { renderer.resize(width, height) }
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            super.onSurfaceRedrawNeeded(holder)
            // Draw one frame synchronously on the GL thread.
            onGl { renderer.draw(currentFrame(System.nanoTime())) }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Blocks until the GL thread has stopped rendering and detached
            // from the surface.
            onGl { stop(); renderer.detach() }
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Hiding only stops the loop; settings are reread on the next show.
            if (!visible) { gl.post { stop() }; return }
            // screenWasOff starts true, so the first show after creation also counts as a wake.
            val wake = screenWasOff
            screenWasOff = false
            gl.post {
                // Out-of-range settings are clamped, so 150 gives 1.0 and -5 gives 0.
                intensity = config.getInt("aurora.intensity", DEFAULT_INTENSITY).coerceIn(0, 100) / 100f
                applyDepth(config.get("look.wall_depth", "parallax"))
                val fresh = config.aura()
                // Colours are re-announced only when the aura changes; the system then calls
                // onComputeColors.
                if (fresh != aura) { aura = fresh; notifyColorsChanged() }
                // Force a fresh day-factor read on the next step.
                dayCheckedMs = 0L
                if (wake) wakeStartNs = System.nanoTime()
                start()
            }
        }

        /**
         * At gain 1, xOffset 1 gives (1 - 0.5) * 0.12 = 0.06; "deep" raises that to 0.096, and
         * "flat" gives 0.
         */
        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            // scrollGain scales the parallax; 0 = flat.
            targetOffX = (xOffset - 0.5f) * PARALLAX_X * scrollGain
            targetOffY = (yOffset - 0.5f) * PARALLAX_Y * scrollGain
        }

        override fun onComputeColors(): WallpaperColors {
            // Read the volatile aura once.
            val a = aura
            // Primary is the aura edge, secondary edgeDim, and tertiary black.
            return WallpaperColors(
                Color.valueOf(a.edge.toArgb()),
                Color.valueOf(a.edgeDim.toArgb()),
                Color.valueOf(Color.BLACK)
            )
        }

        private val frame = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Cleared first so that schedule at the end can post again.
                scheduled = false
                if (!running) return
                // Frame-rate limiter: beats arriving earlier than one frame
                // minus the vsync slack are skipped.
                val dueHere = lastFrameNs == 0L ||
                    frameTimeNanos - lastFrameNs >= FRAME_NS - VSYNC_SLACK_NS
                if (dueHere) {
                    // The first beat after start steps dt = 0 so time does not jump; a beat 33.3
                    // ms later steps about 0.0333 s.
                    step(if (lastFrameNs == 0L) 0.0 else (frameTimeNanos - lastFrameNs) / 1e9)
                    lastFrameNs = frameTimeNanos
                    renderer.draw(currentFrame(frameTimeNanos))
                }
                // Reposts whether the beat was drawn or skipped, until running is false.
                schedule()
            }
        }

        /**
         * Baseline orientation, null until the first sensor event and reset by stop.
         */
        private var rest: FloatArray? = null
        private val rot = FloatArray(9)
        private val ori = FloatArray(3)
        private val tilt = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rot, event.values)
                SensorManager.getOrientation(rot, ori)
                // The first event seeds the baseline from the current pose, so tilt starts at
                // zero.
                val r = rest ?: ori.copyOf().also { rest = it }
                // Resting baseline slow-tracks so parking at an angle levels
                // out instead of pegging an axis.
                r[1] += (ori[1] - r[1]) * 0.02f
                r[2] += (ori[2] - r[2]) * 0.02f
                val range = Math.toRadians(25.0).toFloat()  // ±25° -> ±1
                // A roll of 12.5° past the baseline gives 0.5 * TILT_X = 0.05 at gain 1; beyond
                // 25° the value stays at 0.10.
                tiltX = ((ori[2] - r[2]) / range).coerceIn(-1f, 1f) * TILT_X * tiltGain
                tiltY = ((ori[1] - r[1]) / range).coerceIn(-1f, 1f) * TILT_Y * tiltGain
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
        }
        /**
         * Written by the sensor listener on the GL handler and read in step.
         */
        @Volatile private var tiltX = 0f
        @Volatile private var tiltY = 0f
        private val sensors = getSystemService(SensorManager::class.java)
        /**
         * When the device lacks this sensor, tiltX and tiltY stay 0.
         */
        private val tiltSensor = sensors?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        private var screenWasOff = true
        private val screenOff = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Runs on the main thread and is read by onVisibilityChanged on that thread.
                if (intent.action == Intent.ACTION_SCREEN_OFF) screenWasOff = true
            }
        }

        /**
         * Any unrecognised value uses the default gains of 1.
         */
        private fun applyDepth(depth: String) {
            val (scroll, tilt) = when (depth) {
                "flat" -> 0f to 0f
                "deep" -> 1.6f to 1.6f
                else -> 1f to 1f
            }
            scrollGain = scroll
            tiltGain = tilt
        }

        private fun start() {
            if (running) return
            running = true
            // The tilt sensor only runs while rendering and when the depth allows tilt.
            if (tiltSensor != null && tiltGain > 0f) {
                // Passing gl delivers sensor events on the GL thread, next to step.
                sensors?.registerListener(tilt, tiltSensor, SensorManager.SENSOR_DELAY_UI, gl)
            }
            lastFrameNs = 0L // next frame renders at dt = 0
            schedule()
        }

        private fun stop() {
            running = false
            sensors?.unregisterListener(tilt)
            rest = null
            tiltX = 0f
            tiltY = 0f
            // The callback is removed only when one is pending and the choreographer exists.
            if (scheduled && ::choreographer.isInitialized) choreographer.removeFrameCallback(frame)
            scheduled = false
        }

        /**
         * Example: with the last frame 10 ms ago, (33,333,333 - 10,000,000) / 1,000,000 = 23 ms,
         * minus 4 gives a delay of 19 ms. An overdue frame clamps to 0.
         */
        private fun schedule() {
            if (!scheduled && running && ::choreographer.isInitialized) {
                scheduled = true
                // Sleep 4ms short of the ideal slot; the limiter in doFrame
                // skips beats that still arrive too early.
                val idealDelayMs = if (lastFrameNs == 0L) 0L
                    else ((FRAME_NS - (System.nanoTime() - lastFrameNs)) / 1_000_000 - 4).coerceAtLeast(0)
                choreographer.postFrameCallbackDelayed(frame, idealDelayMs)
            }
        }

        private fun step(dt: Double) {
            // Clamp large gaps so time doesn't jump after a stall.
            val step = dt.coerceAtMost(0.1)
            // Wrapping at 20,000 s keeps the float passed to the renderer from losing fraction
            // bits.
            time = (time + step) % TIME_WRAP_S
            // Framerate-independent ease towards the target offsets.
            val ease = (dt * 4.0).coerceAtMost(1.0).toFloat()
            offX += (targetOffX + tiltX - offX) * ease
            offY += (targetOffY + tiltY - offY) * ease
            val nowMs = SystemClock.elapsedRealtime()
            // dayCheckedMs = 0 forces a fresh read; onVisibilityChanged sets it each time the
            // wallpaper is shown.
            if (dayCheckedMs == 0L || nowMs - dayCheckedMs > 60_000L) {
                day = AuroraWallpaperService.dayFactor()
                dayCheckedMs = nowMs
            }
        }

        /**
         * Wake runs 0..1 over WAKE_NS, so 450 ms after waking it is 0.5; otherwise it is -1. Once
         * past 1, the wake start is cleared.
         */
        private fun currentFrame(nowNs: Long): AuroraRenderer.Frame {
            var wake = -1f
            if (wakeStartNs >= 0) {
                wake = (nowNs - wakeStartNs) / WAKE_NS.toFloat()
                if (wake > 1f) wakeStartNs = -1L
                if (wake !in 0f..1f) wake = -1f
            }
            return AuroraRenderer.Frame(time.toFloat(), intensity, day, wake, offX, offY)
        }

        /** Run on the GL thread and block (up to one second) until done. */
        private fun onGl(block: () -> Unit) {
            // After onDestroy's quitSafely the thread is dead, so posting would never run.
            if (!thread.isAlive) return
            val latch = CountDownLatch(1)
            gl.post { try { block() } finally { latch.countDown() } }
            // Returns after one second even if the block has not finished; no exception is raised.
            latch.await(1, TimeUnit.SECONDS)
        }
    }

    companion object {
        /**
         * About 30 frames per second.
         */
        const val FRAME_NS = 33_333_333L
        // Beats arriving this much early are still rendered by the doFrame limiter.
        const val VSYNC_SLACK_NS = 4_000_000L
        const val TIME_WRAP_S = 20_000.0          // keeps float time precise
        const val WAKE_NS = 900_000_000L          // length of the wake animation
        const val PARALLAX_X = 0.12f
        const val PARALLAX_Y = 0.04f
        const val TILT_X = 0.10f
        const val TILT_Y = 0.07f
        const val DEFAULT_INTENSITY = 60

        /** Smooth 0..1 day factor for the wall-clock hour, peaking at 13:00. */
        fun dayFactor(cal: Calendar = Calendar.getInstance()): Float {
            // Minutes become a fraction, so 13:30 gives 13.5.
            val hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
            // The cosine is 1 at 13:00 and 0 at 01:00, so t runs 0..1 over the day.
            val t = (0.5 + 0.5 * cos(2.0 * PI * (hour - 13.0) / 24.0)).toFloat()
            // Smoothstep on t: at 19:00, t = 0.5 gives 0.25 * 2 = 0.5.
            return t * t * (3f - 2f * t)
        }
    }
}
