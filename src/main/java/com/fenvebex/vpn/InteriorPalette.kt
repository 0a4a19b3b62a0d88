/*
 * Defines a dark and a light colour set for the app's screens and maps each onto a Material 3
 * scheme. AegisInteriorTheme picks a set from the stored mode, or from the device setting for
 * SYSTEM, and provides it along with the appearance. FenvebexTheme always provides the dark set.
 * The app* getters read whichever set the nearest theme provided, so content outside both themes
 * gets dark colours.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Named colour roles; light chooses which Material base scheme colorScheme copies from and is
 * exposed as appIsLight.
 */
private data class InteriorPalette(
    val text: Color,
    val textSoft: Color,
    val muted: Color,
    val subtle: Color,
    val border: Color,
    val raised: Color,
    val panel: Color,
    val structure: Color,
    val canvas: Color,
    val error: Color,
    val warning: Color,
    val success: Color,
    val errorContainer: Color,
    val light: Boolean = false,
)

// Dark values are the literals the onboarding and trial screens already draw with
// (WelcomeScreen, TrialEndScreen, TrialTrafficCard); the light ones are their counterparts.
private val DarkInteriorPalette = InteriorPalette(
    text = Color(0xFFFAFAFA),
    textSoft = Color(0xFFC4C6CB),
    muted = Color(0xFFA1A1AA),
    subtle = Color(0xFF71717A),
    border = Color(0xFF33373F),
    raised = Color(0xFF252A31),
    panel = Color(0xFF14161A),
    structure = Color(0xFF1C1F24),
    canvas = Color(0xFF09090B),
    error = Color(0xFFFDA4AF),
    warning = Color(0xFFD69C22),
    success = Color(0xFF40AF78),
    errorContainer = Color(0xFF3A1A20),
)

/**
 * Roles trade places between the two sets, e.g. muted and subtle swap their dark values 0xFFA1A1AA
 * and 0xFF71717A.
 */
private val LightInteriorPalette = InteriorPalette(
    text = Color(0xFF09090B),
    textSoft = Color(0xFF3F4046),
    muted = Color(0xFF71717A),
    subtle = Color(0xFFA1A1AA),
    border = Color(0xFFD4D4D8),
    raised = Color(0xFFE6E9EE),
    panel = Color(0xFFFFFFFF),
    structure = Color(0xFFE4E4E7),
    canvas = Color(0xFFF4F4F5),
    error = Color(0xFFC53A44),
    warning = Color(0xFFA16A0B),
    success = Color(0xFF2F8A5C),
    errorContainer = Color(0xFFFDE4E6),
    light = true,
)

// Without a provider the palette is dark, like LocalInteriorAppearance's fallback mode.
private val LocalInteriorPalette = staticCompositionLocalOf { DarkInteriorPalette }

/** Material 3 roles taken from the palette, so stock fields, checkboxes and dialogs match it. */
private fun InteriorPalette.colorScheme(): ColorScheme =
    (if (light) lightColorScheme() else darkColorScheme()).copy(
        primary = text,
        onPrimary = canvas,
        secondary = textSoft,
        onSecondary = canvas,
        background = canvas,
        onBackground = text,
        surface = panel,
        onSurface = text,
        surfaceVariant = raised,
        onSurfaceVariant = muted,
        outline = border,
        outlineVariant = structure,
        error = error,
        onError = canvas,
        errorContainer = errorContainer,
        onErrorContainer = error,
    )

@Composable
private fun InteriorPaletteTheme(palette: InteriorPalette, content: @Composable () -> Unit) {
    // Material roles not set in colorScheme keep the base light or dark defaults; the on-colours
    // for primary, secondary and error use canvas.
    MaterialTheme(colorScheme = palette.colorScheme()) {
        // Text without its own colour takes the palette's text, not Material's black default.
        CompositionLocalProvider(
            LocalInteriorPalette provides palette,
            LocalContentColor provides palette.text,
            content = content,
        )
    }
}

/** The whole app: onboarding and the trial screens are dark whatever the interior mode. */
@Composable
internal fun FenvebexTheme(content: @Composable () -> Unit) {
    // No LocalInteriorAppearance is provided here, so content that reads it gets the dark fallback
    // with a no-op change callback.
    InteriorPaletteTheme(DarkInteriorPalette, content)
}

/**
 * The interior screens: provides the user's light/dark/system choice and the palette it selects.
 */
@Composable
internal fun AegisInteriorTheme(content: @Composable () -> Unit) {
    val appearance = rememberInteriorAppearance()
    // SYSTEM gives the light set only when the device is not in dark theme.
    val light = when (appearance.mode) {
        InteriorThemeMode.DARK -> false
        InteriorThemeMode.LIGHT -> true
        InteriorThemeMode.SYSTEM -> !isSystemInDarkTheme()
    }
    // The appearance sits outside the palette theme, so content can read the mode and call
    // onModeChange. The change updates state, which recomposes this function and selects the other
    // palette.
    CompositionLocalProvider(LocalInteriorAppearance provides appearance) {
        InteriorPaletteTheme(if (light) LightInteriorPalette else DarkInteriorPalette, content)
    }
}

internal val appText: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.text
internal val appTextSoft: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.textSoft
internal val appMuted: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.muted
internal val appBorder: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.border
internal val appPanel: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.panel
internal val appRaised: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.raised
internal val appCanvas: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.canvas
internal val appSuccess: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.success
internal val appError: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.error
internal val appWarning: Color @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.warning
internal val appIsLight: Boolean @Composable @ReadOnlyComposable get() = LocalInteriorPalette.current.light
