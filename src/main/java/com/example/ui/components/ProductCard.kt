/*
 * Renders one product as a tappable card row showing a thumbnail, name, description and formatted
 * price, and hosts the long-press actions for that product. A tap calls onClick directly. A long
 * press sets a local flag that shows a menu dialog. The menu's Delete entry swaps that flag for a
 * second flag that opens a confirmation dialog, so onDelete runs only after two separate choices.
 * The thumbnail is picked in order: the stored image path or URI, then a bundled drawable chosen
 * by keywords in the name and tags, then a Material icon chosen by a longer keyword list.
 */
package com.example.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.data.local.ProductCategories
import com.example.data.local.ProductEntity
import com.example.pocketcatalog.R
import com.example.util.CurrencyFormatter
import java.io.File

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProductCard(
    product: ProductEntity,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStockChange: (Int) -> Unit,
    onToggleAvailability: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both dialog flags are held with remember, so they survive recomposition but are owned by
    // this card alone and reset if the card leaves composition. Through the shown handlers, the
    // menu flag is cleared in the same click that sets the confirm flag, so the two dialogs never
    // show together.
    var showLongPressMenu by remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }

    // Formatting is cached and redone only when the price value changes, not on every
    // recomposition. The same string appears on the card and in the menu subtitle.
    val formattedPrice = remember(product.price) {
        CurrencyFormatter.format(product.price, true)
    }
    // Only the menu subtitle uses this: it decides whether the stock count is shown or the word
    // Recommended.
    val isWithMe = product.category == ProductCategories.WITH_ME

    // One modifier chain handles both gestures: a short tap forwards to onClick, and a long press
    // only flips local state. The test tag embeds the product id, so tests can tell cards in a
    // list apart.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .combinedClickable(
                onClick = onClick,
                onLongClick = { showLongPressMenu = true }
            )
            .testTag("product_card_${product.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp,
            pressedElevation = 4.dp
        ),
        border = BorderStroke(width = 1.dp, color = Color(0xFFF1F3F5))
    ) {
        // The image box has a fixed 76dp size and the text column takes weight 1f, so long text
        // wraps or ellipsizes instead of squeezing the thumbnail.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Product square image container
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFF0F2F5)),
                contentAlignment = Alignment.Center
            ) {
                // Null and empty strings both fall through to the keyword-based artwork below.
                if (!product.imageUri.isNullOrEmpty()) {
                    // The File is rebuilt only when imageUri changes. The non-null assertion holds
                    // because the branch above has already excluded null.
                    val file = remember(product.imageUri) { File(product.imageUri!!) }
                    // If the string names an existing file on disk, Coil gets the File. Otherwise
                    // the raw string is passed so Coil can resolve it as a URI or URL. The
                    // exists() check runs again on each recomposition, so a file deleted later
                    // switches to the string form.
                    AsyncImage(
                        model = if (file.exists()) file else product.imageUri,
                        contentDescription = product.name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(6.dp)
                    )
                } else {
                    // The keyword scan is cached by name and tags, so it reruns only when either
                    // changes.
                    val drawableRes = remember(product.name, product.tags) {
                        getProductDrawableRes(product.name, product.tags)
                    }
                    // A null result means none of the five drawable keyword groups matched, which
                    // hands the choice to the wider icon lookup.
                    if (drawableRes != null) {
                        Image(
                            painter = painterResource(id = drawableRes),
                            contentDescription = product.name,
                            modifier = Modifier
                                .size(54.dp)
                                .padding(2.dp)
                        )
                    } else {
                        // This lookup always returns an icon, ending at ShoppingBag, so the
                        // thumbnail box is never left empty. For example, "Leather Tote" matches
                        // no drawable group but hits "leather" here and shows the backpack icon.
                        val icon = getProductIcon(product.name, product.tags)
                        Icon(
                            imageVector = icon,
                            contentDescription = product.name,
                            tint = Color(0xFF374151),
                            modifier = Modifier.size(36.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(16.dp))

            // Text details (Name, Tagline, Price)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The name is held to one line and the description below to two lines, both
                // ellipsized. The price has no line limit, so it is never cut off.
                Text(
                    text = product.name,
                    color = Color(0xFF111827),
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(3.dp))

                Text(
                    text = product.description,
                    color = Color(0xFF6B7280),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = formattedPrice,
                    color = Color(0xFF111827),
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // Long-press options menu shown in a dialog
    if (showLongPressMenu) {
        // A tap outside the dialog or the back gesture goes through onDismissRequest, which only
        // hides the menu and calls none of the product callbacks.
        Dialog(onDismissRequest = { showLongPressMenu = false }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .testTag("long_press_menu_${product.id}"),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFE2EDFB)),
                border = BorderStroke(1.5.dp, Color(0xFF93C5FD))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE2EDFB))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Product Options",
                        color = Color(0xFF0F3156),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = product.name,
                        color = Color(0xFF0F3156),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Example: with a formatted price "$49.00", a WITH_ME category and stockCount
                    // 3, this reads "$49.00 • With Me (3 in stock)". Any other category reads
                    // "$49.00 • Recommended".
                    Text(
                        text = "$formattedPrice • ${if (isWithMe) "With Me (${product.stockCount} in stock)" else "Recommended"}",
                        color = Color(0xFF007AFF),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // The divider separates the read-only header from the three action rows below
                    // it.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = Color(0xFFBAD7F8)
                    )

                    // Delete Product Button
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onClick = {
                                showLongPressMenu = false
                                showDeleteConfirmDialog = true
                            })
                            .testTag("long_press_delete_button"),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f)
                    ) {
                        // The Delete row does not call onDelete. Its click handler above closes
                        // the menu and raises the confirmation flag, which moves deletion into the
                        // AlertDialog further down.
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("Delete Product", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Edit Product Button
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onClick = {
                                showLongPressMenu = false
                                onEdit()
                            })
                            .testTag("long_press_edit_button"),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFCCE2FC),
                        border = BorderStroke(1.dp, Color(0xFFA5CCFA))
                    ) {
                        // The Edit row's handler closes the menu before calling onEdit, so the
                        // menu is already gone when the caller reacts, for example by navigating
                        // away.
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("Edit Details / Price", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // View Details Button
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onClick = {
                                showLongPressMenu = false
                                onClick()
                            }),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFCCE2FC),
                        border = BorderStroke(1.dp, Color(0xFFA5CCFA))
                    ) {
                        // The details row reuses the card's own onClick, so it has the same effect
                        // as a plain tap on the card. It has no test tag, unlike the delete and
                        // edit rows.
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Info, contentDescription = "Details", modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("View Full Details", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    // Cancel only hides the menu and has the same effect as dismissing the dialog.
                    TextButton(
                        onClick = { showLongPressMenu = false },
                        modifier = Modifier.align(Alignment.End),
                        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF0052CC))
                    ) {
                        Text("Cancel")
                    }
                }
            }
        }
    }

    // Delete confirmation dialog
    if (showDeleteConfirmDialog) {
        // This is the only place onDelete is called. Dismissing the dialog or pressing Cancel
        // clears the flag and leaves the product untouched.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = {
                Text(
                    text = "Delete \"${product.name}\"?",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text("This action is permanent and will remove this item from your database.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirmDialog = false
                        onDelete()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    ),
                    modifier = Modifier.testTag("confirm_delete_button")
                ) {
                    // The confirm handler clears the flag before calling onDelete, so the dialog
                    // closes even if the caller removes this card from composition.
                    Text("Delete Permanently")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showDeleteConfirmDialog = false },
                    modifier = Modifier.testTag("cancel_delete_button")
                ) {
                    Text("Cancel")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete Confirm",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        )
    }
}

/**
 * Returns a bundled drawable id for five product families, or null when no keyword matches. The
 * when branches are checked top to bottom and the first hit wins. For example, "Apple Watch Audio
 * Edition" contains both "watch" and "audio", so the smartwatch drawable is returned. Matching is
 * by plain substring, so "alphabet" also contains "alpha" and picks the camera drawable.
 */
private fun getProductDrawableRes(name: String, tags: String): Int? {
    // Lowercasing makes the match case-insensitive. The space between name and tags keeps a
    // keyword from forming across the join: name "head" with tags "phone" becomes "head phone",
    // which does not contain "headphone".
    val lower = "$name $tags".lowercase()
    return when {
        // Each line here pairs with the same keyword group, in the same order, in getProductIcon.
        // Changing the order or keywords in only one function can give a product a drawable from
        // one family and an icon from another.
        lower.contains("watch") || lower.contains("smartwatch") -> R.drawable.ic_smartwatch
        lower.contains("headphone") || lower.contains("audio") || lower.contains("earbuds") -> R.drawable.ic_headphones
        lower.contains("sneaker") || lower.contains("shoe") || lower.contains("ultraboost") || lower.contains("footwear") -> R.drawable.ic_sneakers
        lower.contains("camera") || lower.contains("photo") || lower.contains("lens") || lower.contains("alpha") -> R.drawable.ic_camera
        lower.contains("macbook") || lower.contains("laptop") || lower.contains("computer") -> R.drawable.ic_laptop
        else -> null
    }
}

/**
 * Picks a Material icon and never returns null, with ShoppingBag as the fallback. It reuses the
 * five drawable keyword groups in the same order and adds three more: keyboard, bag and coffee.
 * Products in those three groups can never get a drawable, so they always reach this function.
 */
private fun getProductIcon(name: String, tags: String): ImageVector {
    // The text is built the same way as in getProductDrawableRes, so both lookups see identical
    // input for the same product.
    val lower = "$name $tags".lowercase()
    return when {
        lower.contains("watch") || lower.contains("smartwatch") -> Icons.Default.Watch
        lower.contains("headphone") || lower.contains("audio") || lower.contains("earbuds") -> Icons.Default.Headphones
        lower.contains("sneaker") || lower.contains("shoe") || lower.contains("ultraboost") || lower.contains("footwear") -> Icons.Default.DirectionsRun
        lower.contains("camera") || lower.contains("photo") || lower.contains("lens") || lower.contains("alpha") -> Icons.Default.CameraAlt
        lower.contains("macbook") || lower.contains("laptop") || lower.contains("computer") -> Icons.Default.Laptop
        // "macro" is a substring test like the others, so any name or tag containing it, such as
        // "macrolens", matches here. Here "lens" is checked first, because the camera branch comes
        // earlier.
        lower.contains("keypad") || lower.contains("keyboard") || lower.contains("macro") -> Icons.Default.Keyboard
        // "bag" is checked after the earlier groups. A "Camera Bag" therefore gets the camera
        // icon, because "camera" matches first.
        lower.contains("backpack") || lower.contains("bag") || lower.contains("leather") -> Icons.Default.Backpack
        // Hyphenated tags match only if the hyphen is present. "pour over" with a space does not
        // contain "pour-over" and falls through to ShoppingBag, unless "coffee" or "ceramic" also
        // appears.
        lower.contains("coffee") || lower.contains("ceramic") || lower.contains("pour-over") || lower.contains("espresso") -> Icons.Default.Coffee
        else -> Icons.Default.ShoppingBag
    }
}
