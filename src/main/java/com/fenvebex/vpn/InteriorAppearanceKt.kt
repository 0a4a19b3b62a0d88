/*
 * Stores the interior theme mode in private SharedPreferences and exposes it to Compose. The read
 * and write functions share one file name and key. rememberInteriorAppearance loads the stored
 * value once per application context, then saves and updates its state together on each real
 * change.
 */
@file:JvmName("InteriorAppearanceKt")

package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

const val INTERIOR_APPEARANCE_PREFS = "aegis-interior-appearance-v1"

const val INTERIOR_THEME_MODE_KEY = "theme_mode"

val LocalInteriorAppearance: ProvidableCompositionLocal<InteriorAppearance> = staticCompositionLocalOf {
    // This fallback is used under no provider; its change callback does nothing.
    InteriorAppearance(mode = InteriorThemeMode.DARK) { }
}

fun readInteriorThemeMode(context: Context): InteriorThemeMode {
    return runCatching {
        val stored = context.getSharedPreferences(INTERIOR_APPEARANCE_PREFS, Context.MODE_PRIVATE)
            .getString(INTERIOR_THEME_MODE_KEY, null)
        // A missing value means DARK, and an unknown stored name makes valueOf throw, which
        // runCatching also turns into DARK.
        InteriorThemeMode.valueOf(stored ?: InteriorThemeMode.DARK.name)
    }.getOrDefault(InteriorThemeMode.DARK)
}

fun setInteriorThemeMode(context: Context, mode: InteriorThemeMode) {
    context.getSharedPreferences(INTERIOR_APPEARANCE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(INTERIOR_THEME_MODE_KEY, mode.name)
        .apply()
}

@Composable
fun rememberInteriorAppearance(): InteriorAppearance {
    val ctx = LocalContext.current.applicationContext
    // Keyed on the application context, so preferences are read once rather than on every
    // recomposition.
    val mode = remember(ctx) { mutableStateOf(readInteriorThemeMode(ctx)) }
    val setMode: (InteriorThemeMode) -> Unit = remember(ctx) {
        { next ->
            if (next != mode.value) {
                setInteriorThemeMode(ctx, next)
                mode.value = next
            }
        }
    }
    // The same object is kept until the mode changes; a new value given to a static local
    // recomposes everything beneath it.
    return remember(mode.value, setMode) { InteriorAppearance(mode.value, setMode) }
}
