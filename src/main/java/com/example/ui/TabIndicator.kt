/*
 * Draws the tab row's underline beneath the selected tab, offset and sized from that tab's
 * position in the row.
 */
package com.example.ui

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TabIndicator(private val selectedTabIndex: Int) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        // selectedTabIndex must be a valid index into tabPositions, because an index outside the
        // list throws.
        val modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]) }
        TabRowDefaults.SecondaryIndicator(modifier = modifier, height = 2.5.dp, color = Color(0xFF007AFF))
    }
}
