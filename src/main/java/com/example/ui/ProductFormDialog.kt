/*
 * Renders the add and edit form as a stateless view of ProductFormState. Every value shown comes
 * from form, and every edit, chip tap, stepper tap or image action goes back to the view model,
 * which produces the next form. Validation is not done here: nameError and priceError arrive
 * already set and are shown under their fields. The Gallery and Camera buttons only call the
 * callbacks CatalogScreen passes in, and the chosen image comes back as form.imageUri.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.data.local.ProductCategories
import java.io.File

/** The add and edit form; every field goes through updateFormField, and Save through saveProduct. */
@Composable
internal fun ProductFormDialog(
    form: ProductFormState,
    viewModel: ProductViewModel,
    onPickImage: () -> Unit,
    onTakePhoto: () -> Unit
) {
    // Tapping outside or pressing back calls closeForm, the same as Cancel, so both ways out end
    // in the same view model call.
    Dialog(onDismissRequest = viewModel::closeForm) {
        // Tests wait on the product_form tag to see the form close after a save.
        Card(shape = RoundedCornerShape(20.dp), modifier = Modifier.testTag("product_form")) {
            // verticalScroll lets the form grow taller than the dialog; controls near the end may
            // need scrolling into view, which is why the tests scroll before clicking.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = if (form.isEditMode) "Edit Product" else "Add Product",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                FormField("Name", form.name, "form_name", form.nameError) { viewModel.updateFormField(name = it) }
                // The price stays the raw typed string until save. The decimal keyboard is only a
                // hint, not a filter, so text such as "1,200" can still be entered.
                FormField("Price (₹)", form.price, "form_price", form.priceError, KeyboardType.Decimal) {
                    viewModel.updateFormField(price = it)
                }
                FormField("Description", form.description, "form_description") { viewModel.updateFormField(description = it) }
                // The two chips work as a pair: exactly one is selected when category is WITH_ME
                // or RECOMMENDED, and tapping the selected one just sets the same value again.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = form.category == ProductCategories.WITH_ME,
                        onClick = { viewModel.updateFormField(category = ProductCategories.WITH_ME) },
                        label = { Text("With Me") }
                    )
                    FilterChip(
                        selected = form.category == ProductCategories.RECOMMENDED,
                        onClick = { viewModel.updateFormField(category = ProductCategories.RECOMMENDED) },
                        label = { Text("Recommended") }
                    )
                }
                FormField("Creator name", form.creatorName, "form_creator_name") { viewModel.updateFormField(creatorName = it) }
                FormField("Creator contact or link", form.creatorContact, "form_creator_contact") {
                    viewModel.updateFormField(creatorContact = it)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Stock", modifier = Modifier.weight(1f))
                    // The minus step is clamped, so tapping it at 0 sends 0 again; the plus step
                    // has no upper bound here.
                    TextButton(onClick = { viewModel.updateFormField(stockCount = (form.stockCount - 1).coerceAtLeast(0)) }) {
                        Text("−")
                    }
                    Text("${form.stockCount}", modifier = Modifier.testTag("form_stock"))
                    TextButton(onClick = { viewModel.updateFormField(stockCount = form.stockCount + 1) }) {
                        Text("+")
                    }
                }
                // Tags stay a single comma-separated string in the form, and nothing here splits
                // them.
                FormField("Tags (comma separated)", form.tags, "form_tags") { viewModel.updateFormField(tags = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = onPickImage, modifier = Modifier.testTag("pick_image_button")) { Text("Gallery") }
                    OutlinedButton(onClick = onTakePhoto, modifier = Modifier.testTag("take_photo_button")) { Text("Camera") }
                    // Remove appears only while an image is set.
                    if (form.imageUri != null) {
                        TextButton(onClick = viewModel::removeFormImage, modifier = Modifier.testTag("remove_image_button")) {
                            Text("Remove")
                        }
                    }
                }
                // imageUri holds a file path, such as the absolute path the repository returns, so
                // the preview loads it as a File rather than parsing it as a Uri.
                form.imageUri?.let { path ->
                    AsyncImage(
                        model = File(path),
                        contentDescription = "Product photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(96.dp)
                            .testTag("form_image_preview")
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = viewModel::closeForm) { Text("Cancel") }
                    // Save is disabled while form.isSaving is true, so a second tap cannot start
                    // another save before the first finishes.
                    Button(
                        onClick = viewModel::saveProduct,
                        enabled = !form.isSaving,
                        modifier = Modifier.testTag("save_product_button")
                    ) {
                        Text("Save")
                    }
                }
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with the label, test tag and error display that every form field shares.
 * A non-null error both puts the field in its error state and shows the message beneath it.
 * onValueChange comes last so callers can pass it as a trailing lambda.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    tag: String,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}
