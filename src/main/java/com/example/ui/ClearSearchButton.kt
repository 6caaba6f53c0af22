/*
 * Shows a clear button only while the catalog state holds a non-empty search query; pressing it
 * resets the query through the view model.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ClearSearchButton(private val viewModel: ProductViewModel, private val uiState: State<CatalogUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading uiState.value during composition means the button hides itself once the emptied
        // query reaches this state.
        if (uiState.value.searchQuery.isNotEmpty()) {
            IconButton(onClick = { viewModel.setSearchQuery("") }, content = { Icon(Icons.Default.Clear, contentDescription = null) })
        }
    }
}
