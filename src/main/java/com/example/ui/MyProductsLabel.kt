/*
 * Draws the "My Products" tab title, styled by whether that tab is selected.
 */
package com.example.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MyProductsLabel(private val isMyProductsTab: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When selected, the label uses the first color and semibold weight; otherwise it uses the
        // second color and normal weight.
        val textColor = if (isMyProductsTab) 0xFF007AFF else 0xFF8E8E93
        Text("My Products", color = Color(textColor), fontSize = 16.sp, fontWeight = if (isMyProductsTab) FontWeight.SemiBold else FontWeight.Normal)
    }
}
