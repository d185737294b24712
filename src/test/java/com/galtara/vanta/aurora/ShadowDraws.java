package com.galtara.vanta.aurora;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Counts the renderer's draw calls; the rest of GLES20 stays with Robolectric's own shadow. */
@Implements(GLES20.class)
public class ShadowDraws extends ShadowGLES20 {
    static volatile int count;

    @Implementation
    protected static void glDrawArrays(int mode, int first, int vertices) {
        count++;
    }
}
