package com.fenvebex.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// AThinkingOrb reads the interior colours through their getter names; as functions they would
// clash with the properties' getters in one file.
@Composable
@ReadOnlyComposable
internal fun getAppText(): Color = appText

@Composable
@ReadOnlyComposable
internal fun getAppError(): Color = appError

@Composable
@ReadOnlyComposable
internal fun getAppSuccess(): Color = appSuccess

@Composable
@ReadOnlyComposable
internal fun getAppMuted(): Color = appMuted
