/*
 * Composable label for a refresh button that shows a busy text while controller.loading is true;
 * it is private and needs a RowScope, so only this file can call it, inside a Row.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RefreshButtonLabel(controller: PartnerAccountController) {
  Text(
      if (controller.loading) "Обновляем…" else "Обновить данные",
  )
}
