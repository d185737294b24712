package com.galtara.vanta.core

import android.content.Context

/**
 * The app's settings, kept in the SharedPreferences named "vanta"; the app around the wallpaper
 * writes them.
 */
class VantaConfig(context: Context) {
    private val prefs = context.getSharedPreferences("vanta", Context.MODE_PRIVATE)

    fun get(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    /**
     * The aura named under "look.aura"; none or an unknown name gives VantaAuras.default.
     */
    fun aura(): Aura {
        val name = prefs.getString("look.aura", null)
        return VantaAuras.all.find { it.name == name } ?: VantaAuras.default
    }
}
