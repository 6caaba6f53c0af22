/*
 * Shows one product in a full-screen dialog and hands product data or creator links to other apps.
 * ProductDetailDialog dims the screen, centres a bordered card and passes the product, its
 * formatted price, a WITH_ME category flag, the context and the callbacks into
 * ProductDetailContent. openUrlOrShare tries to open a link in a viewer and falls back to a text
 * share. shareProduct builds a text summary and shares it with the product image when the file
 * exists, otherwise as plain text.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.example.data.local.ProductCategories
import com.example.data.local.ProductEntity
import com.example.util.CurrencyFormatter
import java.io.File

@Composable
fun ProductDetailDialog(
    product: ProductEntity,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStockChange: (delta: Int) -> Unit,
    onToggleAvailability: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the price alone, so the formatted string is recomputed only when the price changes
    // and not on other recompositions.
    val formattedPrice = remember(product.price) { CurrencyFormatter.format(product.price, true) }
    val isWithMe = product.category == ProductCategories.WITH_ME

    // Turning off the platform default width lets the overlay Box below fill the whole window
    // instead of a narrow centred dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Full-screen background overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF03140C).copy(alpha = 0.72f))
                .padding(horizontal = 16.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The test tag lets UI tests find the dialog card.
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0D281A)),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                border = BorderStroke(1.5.dp, Color(0xFF1E5E3E)),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("product_detail_dialog")
            ) {
                ProductDetailContent(
                    product = product,
                    isWithMe = isWithMe,
                    onDismiss = onDismiss,
                    context = context,
                    formattedPrice = formattedPrice,
                    onStockChange = onStockChange,
                    onEdit = onEdit,
                    onDelete = onDelete
                )
            }
        }
    }
}

internal fun openUrlOrShare(context: Context, link: String) {
    try {
        var targetUrl = link
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            targetUrl = "https://$targetUrl"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
        // If no activity can handle the view intent, the exception sends control to the share
        // fallback below.
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fallback to text share intent
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The fallback shares the link as the user entered it, without the added https prefix.
            putExtra(Intent.EXTRA_TEXT, link)
        }
        // This call is outside the try, so any exception it throws propagates to the caller.
        context.startActivity(Intent.createChooser(shareIntent, "Share Creator Link"))
    }
}

internal fun shareProduct(context: Context, product: ProductEntity) {
    val price = CurrencyFormatter.format(product.price, true)
    val textBuilder = StringBuilder()
    textBuilder.append("✨ ${product.name} - $price\n")
    // WITH_ME items report their stock count instead of a creator line. Other categories show the
    // creator only when a name is set.
    if (product.category == ProductCategories.WITH_ME) {
        textBuilder.append("Physical item on hand (${product.stockCount} available)\n")
    } else if (!product.creatorName.isNullOrEmpty()) {
        textBuilder.append("By creator: ${product.creatorName}\n")
    }
    if (product.description.isNotEmpty()) {
        textBuilder.append("${product.description}\n")
    }
    if (!product.creatorContactOrLink.isNullOrEmpty()) {
        textBuilder.append("Link: ${product.creatorContactOrLink}\n")
    }
    val itemText = textBuilder.toString()

    // imageUri is treated as a filesystem path here, not parsed as a URI string.
    val imagePath = product.imageUri
    if (!imagePath.isNullOrEmpty()) {
        val file = File(imagePath)
        if (file.exists()) {
            try {
                // The authority must match the manifest's FileProvider entry. A file outside its
                // configured paths makes this throw, which drops through to the text share.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TEXT, itemText)
                    // The read grant and the clipData together let the app chosen through the
                    // chooser open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newUri(context.contentResolver, "Product Image", uri)
                }
                context.startActivity(Intent.createChooser(shareIntent, "Share Product Info"))
                // Returning skips the text-only share below, so only one chooser opens.
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Default textual share
    val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, itemText)
    }
    // Reached when there is no image path, the file is missing, or building the image share
    // failed.
    context.startActivity(Intent.createChooser(fallbackIntent, "Share Product Info"))
}
