/*
 * Renders the scrollable detail panel for one ProductEntity: a 5:4 image header with close and
 * type overlays, then the name, price, stock state, description, tags and action buttons. The
 * isWithMe flag picks the placeholder colours and icon, hides or shows the creator line, and
 * chooses between the stock buttons and the creator-link button. Data flows one way: the caller
 * supplies the product and an already formatted price. Every change goes back out through
 * onDismiss, onEdit, onDelete and onStockChange, or through openUrlOrShare and shareProduct, which
 * receive the passed context. The composable keeps no product state of its own; beyond the scroll
 * position it only remembers the image model and click lambdas, so it redraws from whatever
 * product the caller passes next.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.local.ProductEntity
import java.io.File

/**
 * Scrollable content of the product detail panel: image header followed by
 * the details, stock controls and actions.
 */
@Composable
internal fun ProductDetailContent(
    product: ProductEntity,
    isWithMe: Boolean,
    formattedPrice: String,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStockChange: (Int) -> Unit,
    context: Context
) {
    // The scroll modifier sits on the outer column, so the image header scrolls away together with
    // the details instead of staying pinned. The scroll position is remembered across
    // recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0D281A))
            .verticalScroll(rememberScrollState())
    ) {
        // Product Image Header Zone
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(5f / 4f)
                .background(Color(0xFF071D13)),
            contentAlignment = Alignment.TopStart
        ) {
            // isNullOrEmpty treats null and "" the same, so both fall through to the gradient
            // placeholder and never reach the File check below.
            val hasImage = !product.imageUri.isNullOrEmpty()
            if (hasImage) {
                // Prefer a local file when the URI points to one, otherwise load the URI as-is
                val imageModel = remember(product.imageUri) { 
                    // The remember block is keyed on imageUri, so the disk existence check runs
                    // again only when the URI string changes, not on every recomposition. For
                    // example, an absolute path to a saved file yields a File model, while a
                    // string that names no existing file is handed to Coil unchanged.
                    val file = File(product.imageUri)
                    if (file.exists()) file else product.imageUri
                }
                // Crop scales the image to cover the whole 5:4 box and trims whatever overflows.
                // An image with a different aspect ratio loses its edges rather than showing bars.
                AsyncImage(
                    model = imageModel,
                    contentDescription = product.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Styled placeholder banner
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.linearGradient(
                                colors = if (isWithMe) {
                                    // The gradient pair depends only on isWithMe, so placeholders
                                    // look the same for every product of the same kind.
                                    listOf(Color(0xFF047857), Color(0xFF10B981))
                                } else {
                                    listOf(Color(0xFF065F46), Color(0xFF34D399))
                                }
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The icon has no content description because the text just below already
                        // states which kind of product this is.
                        Icon(
                            imageVector = if (isWithMe) Icons.Filled.Inventory2 else Icons.Filled.Person,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(56.dp)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = if (isWithMe) "On-Hand Physical Item" else "Recommended Creator Product",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Top-right Close Button
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .clickable { onDismiss() }
                    .testTag("close_detail_button"),
                shape = CircleShape,
                color = Color(0xFF06180F).copy(alpha = 0.75f)
            ) {
                // On the surrounding Surface, clickable comes after padding in the modifier chain.
                // The 12dp margin is therefore not part of the tap target, and only the circle
                // itself calls onDismiss.
                ProductDetailCloseIcon()
            }

            // Bottom-left type indicator overlay
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF059669)
            ) {
                // The badge is aligned to the bottom-start corner of the header box, so it
                // overlays the image or the placeholder rather than taking space in the column.
                ProductDetailTypeBadge(isWithMe)
            }
        }

        // Details Panel Zone
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF0D281A))
                .padding(20.dp)
        ) {
            // Header Row: Product Name & Creator, and Price Panel badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the name column all the width the price surface does not need.
                // A long name therefore wraps onto more lines instead of pushing the price badge
                // out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = product.name,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // Show creator attribution for products that are not on hand
                    if (!isWithMe && !product.creatorName.isNullOrEmpty()) {
                        // This line appears only when isWithMe is false and creatorName is neither
                        // null nor empty. A name made only of spaces still passes isNullOrEmpty
                        // and is shown.
                        Text(
                            text = "Created by ${product.creatorName}",
                            color = Color(0xFF6EE7B7),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
                
                Surface(
                    modifier = Modifier.padding(start = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF17472E),
                    border = BorderStroke(1.dp, Color(0xFF2C7D54))
                ) {
                    // The price text is shown exactly as the caller formatted it; no currency or
                    // number handling happens here.
                    ProductDetailPriceContent(formattedPrice)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Availability / Tracking Row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both the fill and border colours require isAvailable and a stockCount above
                // zero. For example, isAvailable true with stockCount 0 still gets the red
                // styling, as does a product with stock that is marked unavailable.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (product.isAvailable && product.stockCount > 0) Color(0xFF17472E) else Color(0xFF3F191B),
                    border = BorderStroke(1.dp, if (product.isAvailable && product.stockCount > 0) Color(0xFF2C7D54) else Color(0xFF7F1D1D))
                ) {
                    ProductDetailStockContent(product, isWithMe)
                }
            }

            // Product Description / Details Area
            if (product.description.isNotEmpty()) {
                // The spacer sits inside the check, so a product with an empty description leaves
                // no gap before the tags.
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "Description & Details",
                    color = Color(0xFFA7F3D0),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = product.description,
                    color = Color(0xFFE2E8F0),
                    style = MaterialTheme.typography.bodyLarge,
                    lineHeight = 22.sp
                )
            }

            // Tags
            if (product.tags.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // The tags go into a single non-wrapping Row, so every tag chip is laid out on one
                // line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tags are stored as one comma-separated string. Each piece is trimmed and
                    // empty pieces are skipped, so "red, ,blue," produces exactly two chips, "red"
                    // and "blue".
                    product.tags.split(",").forEach { tagStr ->
                        val clean = tagStr.trim()
                        if (clean.isNotEmpty()) {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = Color(0xFF17472E),
                                border = BorderStroke(1.dp, Color(0xFF2C7D54))
                            ) {
                                ProductDetailTagContent(clean)
                            }
                        }
                    }
                }
            }

            // The divider's vertical padding supplies the 16dp gap above and below it, so no extra
            // spacers are needed around the actions.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp),
                color = Color(0xFF1E5E3E)
            )

            // Action Controls: Mark Sold / Restock, or the creator link
            if (isWithMe) {
                // Inventory control actions (Mark as Sold / Restock)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Mark as Sold reduces stock count by 1
                    val markSoldAction = remember(product, onStockChange) {
                        {
                            // The enclosing remember is keyed on product and onStockChange, so a
                            // new product object rebuilds the lambda and this check reads the
                            // current stockCount instead of a captured old one. With stockCount 1
                            // it sends a delta of -1; with 0 it sends nothing, matching the
                            // disabled button.
                            if (product.stockCount > 0) {
                                onStockChange(-1)
                            }
                        }
                    }
                    // enabled mirrors the same stockCount > 0 rule, and weight(1f) lets this
                    // button fill the width the restock button leaves free.
                    Button(
                        onClick = markSoldAction,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("mark_sold_button"),
                        enabled = product.stockCount > 0,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF059669),
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        ProductDetailMarkSoldLabel()
                    }

                    // Restock increments stock count
                    val restockAction = remember(onStockChange) {
                        {
                            // Restock always sends a delta of +1 with no upper bound. The lambda
                            // reads no product fields, so it is keyed only on onStockChange.
                            onStockChange(1)
                        }
                    }
                    OutlinedButton(
                        onClick = restockAction,
                        modifier = Modifier.testTag("restock_button"),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color(0xFF17472E).copy(alpha = 0.6f),
                            contentColor = Color(0xFFD1FAE5)
                        ),
                        border = BorderStroke(1.dp, Color(0xFF2C7D54)),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        ProductDetailRestockLabel()
                    }
                }
            } else {
                // Open the creator's contact or link when one is set
                if (!product.creatorContactOrLink.isNullOrBlank()) {
                    // Keying on product as well as context means an edited link is picked up as
                    // soon as the caller passes the updated product.
                    val openAction = remember(context, product) {
                        {
                            // The stored creatorContactOrLink string is passed as-is; deciding how
                            // to open or share it is left to openUrlOrShare.
                            openUrlOrShare(context, product.creatorContactOrLink)
                        }
                    }
                    // This button exists only when the link is not null or blank. Otherwise a
                    // product that is not on hand has no primary action row, and only the spacer
                    // separates the divider from the bottom row.
                    Button(
                        onClick = openAction,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("open_creator_link_button"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF059669),
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        ProductDetailLinkContent(product)
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Miscellaneous Controls: Share, Edit & Delete
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Share
                val shareAction = remember(context, product) {
                    {
                        // shareProduct gets the whole product, so which fields go into the share
                        // is decided there, not in this panel.
                        shareProduct(context, product)
                    }
                }
                // The share and edit buttons each take weight(1f) and so split the row equally.
                // The delete icon button keeps its own size at the end of the row.
                OutlinedButton(
                    onClick = shareAction,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("share_product_button"),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color(0xFF17472E).copy(alpha = 0.6f),
                        contentColor = Color(0xFFD1FAE5)
                    ),
                    border = BorderStroke(1.dp, Color(0xFF2C7D54)),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    ProductDetailShareLabel()
                }

                // Edit
                OutlinedButton(
                    onClick = onEdit,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("edit_product_button"),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color(0xFF17472E).copy(alpha = 0.6f),
                        contentColor = Color(0xFFD1FAE5)
                    ),
                    border = BorderStroke(1.dp, Color(0xFF2C7D54)),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // onEdit is passed straight through as the click handler, so whatever the
                    // caller does on edit runs directly from this button.
                    ProductDetailEditLabel()
                }

                // Delete
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.testTag("delete_product_button")
                ) {
                    // Tapping calls onDelete directly, with no confirmation step in this
                    // composable; any confirmation is left to the caller.
                    ProductDetailDeleteIcon()
                }
            }
        }
    }
}
