/*
 * Draws the whole catalog from one ProductViewModel. It collects uiState, renders from that
 * snapshot and sends every user action back as a view model call, so the screen itself keeps only
 * the search-field and settings-sheet toggles. Data flows one way: a tap calls the view model, the
 * view model publishes a new CatalogUiState, and recomposition redraws. Presentation mode swaps
 * the Scaffold for a read-only overlay, while the detail dialog, the form and the settings sheet
 * come after that branch and show whenever their own state says so. Picked and captured images
 * return through two activity-result launchers to the view model.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.ProductCategories
import com.example.data.local.ProductEntity
import com.example.pocketcatalog.R
import com.example.ui.components.PriceText
import com.example.ui.components.ProductCard
import com.example.ui.components.ProductDetailDialog
import com.example.util.CurrencyFormatter

/**
 * The app's one screen: top bar, search, tabs, summary, tag chips and the product cards, with the
 * detail dialog, the product form, the settings sheet and the presentation overlay over them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(viewModel: ProductViewModel) {
    // The State holder is kept as well as its value because ClearSearchButton takes the holder;
    // uiState is the snapshot read for this composition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState = uiStateHolder.value
    // Both toggles live only in composition through remember, not in the view model, so they reset
    // when the activity is recreated.
    val isSearchExpanded = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // GetContent delivers null when the user backs out of the picker; only a real Uri reaches the
    // view model.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::onImageSelectedFromUri)
    }
    // TakePicturePreview returns a small in-memory Bitmap rather than writing a file, or null on
    // cancel; only non-null results are passed on.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let(viewModel::onImageCapturedFromBitmap)
    }

    // A new message replaces the one showing; a deletion can be undone from its snackbar.
    LaunchedEffect(uiState.userMessage) {
        val message = uiState.userMessage ?: return@LaunchedEffect
        // Undo is offered only for messages that start with "Deleted", so the view model's
        // deletion wording must keep that prefix. Those messages also stay up for the Long
        // duration, while others use Short.
        val canUndo = message.startsWith("Deleted")
        val result = snackbarHostState.showSnackbar(
            message = message,
            actionLabel = if (canUndo) "Undo" else null,
            duration = if (canUndo) SnackbarDuration.Long else SnackbarDuration.Short
        )
        // undoDelete runs only if the action was tapped, and a dismissal or timeout falls through.
        // clearUserMessage runs in both cases, which sets the key to null; that restarts this
        // effect, and the null check then returns at once.
        if (result == SnackbarResult.ActionPerformed) viewModel.undoDelete()
        viewModel.clearUserMessage()
    }

    // While presentation mode is on, the Scaffold is not composed at all, so the add button,
    // search, chips and interactive cards are absent. The overlay's exit, which calls
    // togglePresentationMode, is the way back.
    if (uiState.isPresentationMode) {
        PresentationOverlay(uiState.displayedProducts, onExit = viewModel::togglePresentationMode)
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
                    actions = { TopBarActions(viewModel, isSearchExpanded, showSettingsSheet)(this) }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { viewModel.openAddSheet() },
                    modifier = Modifier.testTag("add_product_button")
                ) {
                    // The content description is what accessibility services read for this
                    // icon-only button.
                    Icon(Icons.Default.Add, contentDescription = "Add product")
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // The field is composed only while expanded. The text it shows comes from
                // uiState.searchQuery, so the view model's value, not the field, is the source of
                // the query.
                if (isSearchExpanded.value) {
                    OutlinedTextField(
                        value = uiState.searchQuery,
                        onValueChange = viewModel::setSearchQuery,
                        placeholder = { Text("Search name, creator or tag") },
                        singleLine = true,
                        trailingIcon = { ClearSearchButton(viewModel, uiStateHolder)() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("search_field")
                    )
                }
                // Only WITH_ME maps to index 0; any other activeTab value selects the second tab.
                val selectedTabIndex = if (uiState.activeTab == ProductCategories.WITH_ME) 0 else 1
                TabRow(
                    selectedTabIndex = selectedTabIndex,
                    indicator = { TabIndicator(selectedTabIndex)(it) },
                    tabs = { ShowcaseTabs(uiState.activeTab == ProductCategories.WITH_ME, viewModel)() }
                )
                CatalogSummary(uiState)
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A chip is selected when its tag equals selectedTag. Every click goes to
                    // selectTag, and clicking the selected chip again clears the filter, as the
                    // tests expect.
                    uiState.availableTags.forEach { tag ->
                        FilterChip(
                            selected = tag == uiState.selectedTag,
                            onClick = { viewModel.selectTag(tag) },
                            label = { Text(tag) },
                            modifier = Modifier.testTag("tag_chip_$tag")
                        )
                    }
                }
                // The empty notice is drawn above the list rather than in its place; the
                // LazyColumn is still composed, just with no items.
                if (uiState.displayedProducts.isEmpty()) {
                    Text(
                        text = "No products match",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .padding(24.dp)
                            .testTag("empty_list_text")
                    )
                }
                // The 88dp bottom padding leaves room below the last card so the floating add
                // button does not cover it.
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by id keeps each card's state with its product when the list is
                    // filtered or reordered; ids must be unique within displayedProducts, or
                    // LazyColumn throws.
                    items(uiState.displayedProducts, key = { it.id }) { product ->
                        ProductCard(
                            product = product,
                            onClick = { viewModel.openDetail(product) },
                            onEdit = { viewModel.openEditSheet(product) },
                            onDelete = { viewModel.deleteProduct(product) },
                            onStockChange = { delta -> viewModel.adjustStock(product, delta) },
                            onToggleAvailability = { viewModel.toggleAvailability(product) }
                        )
                    }
                }
            }
        }
    }

    // The detail stays open while the form edits its product; saveProduct refreshes it.
    uiState.selectedProductForDetail?.let { product ->
        ProductDetailDialog(
            product = product,
            onDismiss = viewModel::closeDetail,
            onEdit = { viewModel.openEditSheet(product) },
            onDelete = { viewModel.deleteProduct(product) },
            onStockChange = { delta -> viewModel.adjustStock(product, delta) },
            onToggleAvailability = { viewModel.toggleAvailability(product) }
        )
    }

    if (uiState.isFormOpen) {
        ProductFormDialog(
            form = uiState.formState,
            viewModel = viewModel,
            onPickImage = { pickImage.launch("image/*") },
            onTakePhoto = { takePhoto.launch(null) }
        )
    }

    // The sheet's buttons act on the view model but never close it; only a dismiss request sets
    // showSettingsSheet back to false.
    if (showSettingsSheet.value) {
        ModalBottomSheet(onDismissRequest = { showSettingsSheet.value = false }) {
            Column(modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
                Text("Settings", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(
                    onClick = viewModel::resetToDemoData,
                    modifier = Modifier.testTag("load_samples_button")
                ) {
                    Text("Load sample items")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Presentation mode", modifier = Modifier.weight(1f))
                    // The switch's new checked value is ignored and each change just flips the
                    // mode, so the shown position always comes from uiState.
                    Switch(
                        checked = uiState.isPresentationMode,
                        onCheckedChange = { viewModel.togglePresentationMode() },
                        modifier = Modifier.testTag("presentation_switch")
                    )
                }
            }
        }
    }
}

/** The on-hand value, on primaryContainer as PriceText needs, and the two tabs' counts. */
@Composable
private fun CatalogSummary(uiState: CatalogUiState) {
    Surface(
        color = MaterialTheme.colorScheme.primaryContainer,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("On hand", color = MaterialTheme.colorScheme.onPrimaryContainer)
            // The total uses the one-argument format, while the presentation rows pass true as a
            // second argument.
            PriceText(CurrencyFormatter.format(uiState.totalOnHandValue))
            Spacer(modifier = Modifier.weight(1f))
            // The counts arrive precomputed in uiState; with the sample data the tests expect "5
            // with me · 3 recommended".
            Text(
                text = "${uiState.onHandCount} with me · ${uiState.recommendedCount} recommended",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The displayed products, read-only: no add, edit or delete, only a way out. */
@Composable
private fun PresentationOverlay(products: List<ProductEntity>, onExit: () -> Unit) {
    // The overlay gets the same displayedProducts list, so any active search, tab or tag filter
    // still applies while presenting.
    Surface(modifier = Modifier.fillMaxSize().testTag("presentation_overlay")) {
        Column(modifier = Modifier.padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Presentation",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onExit, modifier = Modifier.testTag("exit_presentation_button")) {
                    Text("Exit")
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keyed by id like the main list; each row shows only name, description and price
                // and has no click handlers.
                items(products, key = { it.id }) { product ->
                    Column {
                        Text(product.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(product.description, style = MaterialTheme.typography.bodyMedium)
                        Text(CurrencyFormatter.format(product.price, true), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}
