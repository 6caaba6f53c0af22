/*
 * Renders the body of a long-press options menu for one product: a header with the product name
 * and price, then a delete row, an edit row and a cancel button. Visibility is driven by two
 * MutableState flags the caller owns and reads. Each of the three actions clears showLongPressMenu
 * so the menu closes. Delete only raises showDeleteConfirmDialog, leaving the dialog and the
 * actual deletion to the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.ProductEntity

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content lambda.
 */
@Composable
fun ColumnScope.SwipeCardContent(
    product: ProductEntity,
    formattedPrice: String,
    onEdit: () -> Unit,
    showLongPressMenu: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Item Options",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        
        Text(
            text = product.name,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        
        // The caller's price text is placed in front of the hint unchanged, so "$4.99" reads
        // "$4.99 • Swipe card left/right or tap below to delete".
        Text(
            text = "$formattedPrice • Swipe card left/right or tap below to delete",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // Delete option
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Both flags change in the same click, so the menu is hidden as the
                    // confirmation dialog is shown; nothing is deleted here.
                    showLongPressMenu.value = false
                    showDeleteConfirmDialog.value = true
                }
                .testTag("long_press_delete_button_list"),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f)
        ) {
            LongPressDeleteContent()
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Edit option
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The menu flag is cleared before control passes to onEdit, and, unlike
                    // delete, no confirmation step sits in between.
                    showLongPressMenu.value = false
                    onEdit()
                },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
        ) {
            EditCardContent()
        }

        Spacer(modifier = Modifier.height(14.dp))
        
        // Dismiss button
        TextButton(
            onClick = { showLongPressMenu.value = false },
            modifier = Modifier.align(Alignment.End)
        ) {
            // Cancel clears only the menu flag and leaves showDeleteConfirmDialog as it was.
            CancelButtonContent()
        }
    }
}
