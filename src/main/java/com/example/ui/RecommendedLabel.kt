/*
 * Draws the "Recommended" tab title. The flag names the other tab, so the styling is inverted.
 */
package com.example.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class RecommendedLabel(private val isMyProductsTab: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When isMyProductsTab is false, this label is the selected one and takes the first color
        // and semibold weight.
        val textColor = if (isMyProductsTab) 0xFF8E8E93 else 0xFF007AFF
        Text("Recommended", color = Color(textColor), fontSize = 16.sp, fontWeight = if (isMyProductsTab) FontWeight.Normal else FontWeight.SemiBold)
    }
}
