/*
 * Tests the aurora wallpaper engine under Robolectric using the AuroraHost helpers: bind creates
 * an engine on a phone-sized surface, show makes it visible, beat moves the clocks and runs its GL
 * thread, and frame reads the Frame it would render at a given time. ShadowDraws counts
 * glDrawArrays calls, so frames are counted rather than seen. Settings go into the same "vanta"
 * preferences VantaConfig reads; each test hides the engine, writes a value, then shows it again
 * and checks the next frame or colours.
 */
package com.galtara.vanta.aurora

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import androidx.compose.ui.graphics.toArgb
import com.galtara.vanta.core.VantaAuras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDraws::class])
class AuroraWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("vanta", Context.MODE_PRIVATE)
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test
    fun animatesWhileVisibleAndRedrawsOnRequest() {
        val engine = bind()
        show(engine)
        val drawn = ShadowDraws.count
        beat(engine); beat(engine)
        // At least two, not exactly two, since each beat idles the GL thread twice and may run
        // more than one frame.
        assertTrue(ShadowDraws.count >= drawn + 2)
        val time = frame(engine).time
        beat(engine)
        assertTrue(frame(engine).time > time)

        engine.onVisibilityChanged(false)
        idle(engine)
        // Draw count and shader time are taken together, so the next check proves that a hidden
        // engine neither draws nor advances time.
        val hidden = ShadowDraws.count to frame(engine).time
        beat(engine); beat(engine)
        assertEquals(hidden, ShadowDraws.count to frame(engine).time)

        engine.onSurfaceRedrawNeeded(engine.surfaceHolder)
        // A redraw request draws exactly one frame even while hidden.
        assertEquals(hidden.first + 1, ShadowDraws.count)

        // Once detached, nothing is drawn; onDestroy ends the GL thread.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        engine.onSurfaceRedrawNeeded(engine.surfaceHolder)
        // Without a surface, AuroraRenderer.draw returns before glDrawArrays, so the count stays
        // put.
        assertEquals(hidden.first + 1, ShadowDraws.count)
        val thread = ReflectionHelpers.getField<HandlerThread>(engine, "thread")
        engine.onDestroy()
        // The timeout makes a thread that never quits fail the assertion instead of hanging the
        // test.
        thread.join(1000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun showingAppliesTheStoredIntensity() {
        val engine = bind()
        show(engine)
        // 0.6 is expected when nothing is stored.
        assertEquals(0.6f, frame(engine).intensity)
        // Stored values out of range are expected to clamp: 150 gives 1 and -5 gives 0.
        for ((stored, applied) in listOf(150 to 1f, -5 to 0f)) {
            engine.onVisibilityChanged(false)
            prefs.edit().putInt("aurora.intensity", stored).commit()
            show(engine)
            assertEquals(applied, frame(engine).intensity)
        }
    }

    @Test
    fun reportedColoursFollowTheStoredAuraAndChangesAreAnnounced() {
        // notifyColorsChanged logs that it defers the announcement while the clock is under 1 s.
        fun announced() = ShadowLog.getLogsForTag("WallpaperService").count { "notifyColorsChanged" in it.msg }
        val engine = bind()
        // Any aura but the default, so that switching away from it is visible in the colours.
        val violet = VantaAuras.all.first { it != VantaAuras.default }
        prefs.edit().putString("look.aura", violet.name).commit()
        show(engine)
        val colours = engine.onComputeColors()
        assertEquals(violet.edge.toArgb(), colours.primaryColor.toArgb())
        assertEquals(violet.edgeDim.toArgb(), colours.secondaryColor!!.toArgb())
        assertEquals(Color.BLACK, colours.tertiaryColor!!.toArgb())
        assertEquals(1, announced())
        engine.onVisibilityChanged(false)
        show(engine)
        // Showing again with the same aura announces nothing new.
        assertEquals(1, announced())

        engine.onVisibilityChanged(false)
        prefs.edit().putString("look.aura", "unknown").commit()
        show(engine)
        assertEquals(VantaAuras.default.edge.toArgb(), engine.onComputeColors().primaryColor.toArgb())
        // An unknown name falls back to the default, which differs from violet, so a second
        // announcement follows.
        assertEquals(2, announced())
    }

    @Test
    fun parallaxFollowsScrollAndTiltScaledByDepth() {
        // The sensor is added before bind so the engine can find a game rotation vector.
        shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_GAME_ROTATION_VECTOR).build())
        val engine = bind()
        // Shown at a depth and scrolled to the last page; a 250 ms beat eases all the way.
        fun settled(depth: String): AuroraRenderer.Frame {
            engine.onVisibilityChanged(false)
            prefs.edit().putString("look.wall_depth", depth).commit()
            show(engine)
            // Offsets of 1 on both axes are the last page.
            engine.onOffsetsChanged(1f, 1f, 0f, 0f, 0, 0)
            beat(engine); beat(engine, 250)
            return frame(engine)
        }
        val parallax = settled("parallax")
        assertEquals(0.06f, parallax.offX, 1e-4f)
        assertEquals(0.02f, parallax.offY, 1e-4f)
        // Deep scales the parallax offset by 1.6: 0.06 × 1.6 = 0.096.
        assertEquals(0.096f, settled("deep").offX, 1e-4f)

        // A roll of 12.5 degrees past the resting pose, delivered on the GL thread.
        val gl = ReflectionHelpers.getField<Handler>(engine, "gl")
        // The 0° event sets the resting pose; the 12.5° one is measured from it, with sin of the
        // half angle as the quaternion's y part.
        for (degrees in listOf(0.0, 12.5)) {
            val half = Math.toRadians(degrees) / 2
            val event = SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), floatArrayOf(0f, sin(half).toFloat(), 0f)
            ).build()
            gl.post { shadowOf(sensors).sendSensorEventToListeners(event) }
            idle(engine)
        }
        beat(engine, 250)
        // Tilt adds to scroll: 0.096 + 0.0784 = 0.1744.
        assertEquals(0.096f + 0.98f * 0.5f * 0.10f * 1.6f, frame(engine).offX, 1e-3f)

        engine.onVisibilityChanged(false)
        idle(engine)
        // Hiding must unregister the sensor listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // "flat" leaves no scroll and no earlier tilt.
        val flat = settled("flat")
        assertEquals(0f to 0f, flat.offX to flat.offY)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun wakeRunsOnTheFirstShowAndAfterScreenOff() {
        val engine = bind()
        fun shownAt(): Long {
            engine.onVisibilityChanged(false)
            show(engine)
            return System.nanoTime()
        }
        var shown = shownAt()
        // 450 ms after the first show the wake is about halfway.
        assertTrue(frame(engine, shown + 450_000_000).wake in 0.5f..0.6f)
        assertEquals(-1f, frame(engine, shown + 1_000_000_000).wake)
        // After a call at one second, even a time at the show itself gives -1.
        assertEquals(-1f, frame(engine, shown).wake)

        shown = shownAt()
        // A later show without a screen-off runs no wake.
        assertEquals(-1f, frame(engine, shown).wake)

        screenOff()
        shown = shownAt()
        // After a screen-off the wake restarts near 0.
        assertTrue(frame(engine, shown).wake in 0f..0.1f)
    }

    @Test
    fun dayFactorPeaksAtOnePmAndFramesCarryIt() {
        fun at(hour: Int, minute: Int = 0) = AuroraWallpaperService.dayFactor(
            Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }
        )
        assertEquals(1f, at(13), 1e-6f)
        assertEquals(0f, at(1), 1e-6f)
        assertEquals(0.5f, at(19), 1e-6f)
        // Below 1 at 13:30, so the peak sits at 13:00 exactly.
        assertTrue(at(13, 30) < 1f)

        val engine = bind()
        show(engine)
        beat(engine)
        // The tolerance covers the small gap between the frame's reading and this call's.
        assertEquals(AuroraWallpaperService.dayFactor(), frame(engine).day, 0.01f)
    }
}
