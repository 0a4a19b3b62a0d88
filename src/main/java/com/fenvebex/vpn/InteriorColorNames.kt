package com.fenvebex.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// The support and partner pieces spell the interior colours with a capital; their JVM getters
// (getAppText ...) are those of appText and friends, so they live in a file of their own.
internal val AppText: Color @Composable @ReadOnlyComposable get() = appText
internal val AppTextSoft: Color @Composable @ReadOnlyComposable get() = appTextSoft
internal val AppMuted: Color @Composable @ReadOnlyComposable get() = appMuted
internal val AppBorder: Color @Composable @ReadOnlyComposable get() = appBorder
internal val AppSuccess: Color @Composable @ReadOnlyComposable get() = appSuccess
internal val AppWarning: Color @Composable @ReadOnlyComposable get() = appWarning
