package com.galtara.vanta.core

import androidx.compose.ui.graphics.Color

/**
 * A named colour theme: edge is the bright rim of the light and edgeDim its fainter glow.
 */
data class Aura(val name: String, val edge: Color, val edgeDim: Color)
