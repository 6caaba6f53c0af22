/*
 * Shows an already formatted price string as a bold medium label in the theme's onPrimaryContainer
 * color, with small horizontal and vertical padding; it does no price formatting itself.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PriceText(formattedPrice: String) {
    Text(
        text = formattedPrice,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
