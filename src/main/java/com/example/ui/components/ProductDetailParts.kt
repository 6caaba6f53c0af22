/*
 * Supplies the small composables the detail card arranges: fixed icons, a type badge, a price
 * block, a stock line, tag text and the option labels. None of them holds state or handles clicks;
 * each draws only from its arguments. The button labels reuse OptionLabel so they take the
 * enclosing button's content colour.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProductEntity

/**
 * The pieces that ProductDetailContent places on the detail card's dark green. Labels inside a
 * button take the button's content colour; the rest use light text.
 */
@Composable
fun ProductDetailCloseIcon() {
    // Only draws the icon; it has no click handler of its own.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = Color.White,
        modifier = Modifier
            .padding(8.dp)
            .size(20.dp)
    )
}

@Composable
fun ProductDetailTypeBadge(isWithMe: Boolean) {
    // isWithMe alone picks the wording, so anything other than With Me reads "Recommended".
    Text(
        text = if (isWithMe) "With Me" else "Recommended",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

@Composable
fun ProductDetailPriceContent(formattedPrice: String) {
    // End alignment keeps the small "Price" label and the price flush right, one above the other.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.End
    ) {
        Text(text = "Price", color = Color(0xFFA7F3D0), style = MaterialTheme.typography.labelSmall)
        Text(
            text = formattedPrice,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * On-hand products show their count, or "Sold out" at 0; a product switched off shows
 * "Unavailable", and an available recommended one "Available".
 */
@Composable
fun ProductDetailStockContent(product: ProductEntity, isWithMe: Boolean) {
    // The branch order decides the label. An on-hand product at 0 reads "Sold out" even when
    // switched off, and one at 3 that is switched off reads "Unavailable". A recommended product
    // never shows its count.
    val label = when {
        isWithMe && product.stockCount <= 0 -> "Sold out"
        !product.isAvailable -> "Unavailable"
        isWithMe -> "${product.stockCount} in stock"
        else -> "Available"
    }
    // The colour ignores isWithMe and is the first colour only when the product is available with
    // a positive count, so an available recommended product at 0 reads "Available" in the second
    // colour.
    val color = if (product.isAvailable && product.stockCount > 0) Color(0xFF6EE7B7) else Color(0xFFFCA5A5)
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Inventory2, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun ProductDetailTagContent(tag: String) {
    // Plain text with padding and no click; the caller decides how tags are laid out.
    Text(
        text = tag,
        color = Color(0xFFD1FAE5),
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
fun ProductDetailMarkSoldLabel() = OptionLabel(Icons.Default.Sell, "Mark as Sold")

@Composable
fun ProductDetailRestockLabel() = OptionLabel(Icons.Default.Add, "Restock")

@Composable
fun ProductDetailLinkContent(product: ProductEntity) {
    // A null or blank creator name falls back to the word "Creator", giving "Visit Creator".
    val creator = product.creatorName?.takeIf { it.isNotBlank() } ?: "Creator"
    OptionLabel(Icons.Default.Link, "Visit $creator")
}

@Composable
fun ProductDetailShareLabel() = OptionLabel(Icons.Default.Share, "Share")

@Composable
fun ProductDetailEditLabel() = OptionLabel(Icons.Default.Edit, "Edit")

@Composable
fun ProductDetailDeleteIcon() {
    // Tinted with the same value the stock line uses for its second colour.
    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFFCA5A5))
}

/** An icon and a bold label in the surrounding content colour, as in ProductCard's option rows. */
@Composable
internal fun OptionLabel(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    // The icon has no content description because the label beside it says what it is. Neither
    // piece sets a colour, so both follow the surrounding content colour.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.Bold)
    }
}
