/*
 * Private data class grouping an orb's label and sublabel, four float layer values, icon alpha, an
 * optional ImageVector icon, and three boolean flags.
 */
package com.fenvebex.vpn

import androidx.compose.ui.graphics.vector.ImageVector

private data class OrbSpec(
  val label: String,
  val sublabel: String,
  val outer: Float,
  val middle: Float,
  val inner: Float,
  val center: Float,
  val iconAlpha: Float,
  val icon: ImageVector?,
  val spin: Boolean,
  val pulse: Boolean,
  val breathe: Boolean,
)
