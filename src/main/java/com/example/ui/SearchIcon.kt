/*
 * Draws the search toggle's icon from the same expanded flag that TopBarActions flips, so the
 * glyph follows each toggle.
 */
package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SearchIcon(private val isSearchExpanded: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When expanded it shows a close glyph, and when collapsed a search glyph. The description
        // text stays the same in both states.
        Icon(if (isSearchExpanded.value) Icons.Default.Close else Icons.Default.Search, "Search Inventory", modifier = Modifier.size(24.dp), tint = Color(0xFF1F2937))
    }
}
