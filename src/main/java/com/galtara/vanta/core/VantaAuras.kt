package com.galtara.vanta.core

import androidx.compose.ui.graphics.Color

/**
 * The auras a user can choose, by name; each edgeDim is a darker shade of its edge.
 */
object VantaAuras {
    val all = listOf(
        Aura("teal", Color(0xFF2EE6C5), Color(0xFF17735F)),
        Aura("violet", Color(0xFFA66BFF), Color(0xFF533680)),
        Aura("ember", Color(0xFFFF7A45), Color(0xFF803D22)),
    )
    val default = all[0]
}
