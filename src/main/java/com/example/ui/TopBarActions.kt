/*
 * Supplies the top bar's two action buttons, a search toggle and a settings button. Both write to
 * state holders passed in by the caller. The toggle's icon comes from SearchIcon, which reads the
 * same expanded flag.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Both flags are passed in rather than created here, so writes from these buttons reach every
 * other reader of the same state.
 */
internal class TopBarActions(private val viewModel: ProductViewModel, private val isSearchExpanded: MutableState<Boolean>, private val showSettingsSheet: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        // Collapsing the search field also clears the current query
        IconButton({ isSearchExpanded.value = !isSearchExpanded.value; if (!isSearchExpanded.value) viewModel.setSearchQuery("") }, modifier = Modifier.testTag("toggle_search_button"), content = { SearchIcon(isSearchExpanded)() })
        // This button only ever sets its flag to true, and nothing here sets it back to false.
        IconButton({ showSettingsSheet.value = true }, modifier = Modifier.testTag("settings_button"), content = { Icon(Icons.Default.Settings, contentDescription = null) })
    }
}
