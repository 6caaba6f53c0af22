/*
 * Provides the fixed labels for the card's long-press menu: two OptionLabel rows with 16dp padding
 * and a plain Cancel text, each taking its colour from the enclosing button.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The option rows of SwipeCardContent's menu, worded as ProductCard's. */
@Composable
fun LongPressDeleteContent() = OptionLabel(Icons.Default.Delete, "Delete Product", Modifier.padding(16.dp))

@Composable
fun EditCardContent() = OptionLabel(Icons.Default.Edit, "Edit Details / Price", Modifier.padding(16.dp))

@Composable
fun CancelButtonContent() {
    Text("Cancel")
}
