/*
 * Builds one screen state for a product catalog by combining the repository's product list with
 * private UI state, and turns user events into state changes and repository writes. Each event
 * changes InternalState through an atomic update. The combine block then recomputes the tab lists,
 * filtering, tags and totals whenever either source emits. A form goes from an open-sheet call
 * through updateFormField to saveProduct, which validates at once, writes in viewModelScope and
 * closes the form only on success. The last deleted product is kept in a field for undoDelete, and
 * userMessage stays set until clearUserMessage is called.
 */
package com.example.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.ProductCategories
import com.example.data.local.ProductEntity
import com.example.data.repository.ProductRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the state that the UI owns and the database does not. Every event replaces it with a copy,
 * and the defaults mean the With Me tab, no query, no tag filter and no open sheet or form.
 */
private data class InternalState(
    val activeTab: String = ProductCategories.WITH_ME,
    val searchQuery: String = "",
    val selectedTag: String? = null,
    val selectedProductForDetail: ProductEntity? = null,
    val isPresentationMode: Boolean = false,
    val isFormOpen: Boolean = false,
    val formState: ProductFormState = ProductFormState(),
    val userMessage: String? = null
)

/**
 * The repository comes in through the constructor. provideFactory builds it from the app database,
 * so tests can pass another one.
 */
class ProductViewModel(
    application: Application,
    private val repository: ProductRepository
) : AndroidViewModel(application) {

    // Internal UI mutable state
    private val _internalState = MutableStateFlow(InternalState())

    /**
     * combine emits again whenever the product list or the internal state changes.
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick resubscribe does not restart it. Until the first combined value arrives,
     * collectors see a default CatalogUiState().
     */
    val uiState: StateFlow<CatalogUiState> = combine(
        repository.allProducts,
        _internalState
    ) { allItems, internal ->
        val withMeItems = allItems.filter { it.category == ProductCategories.WITH_ME }
        // A product whose category matches neither constant shows up in neither list, in no count
        // and in no tab.
        val recommendedItems = allItems.filter { it.category == ProductCategories.RECOMMENDED }

        // Active tab items
        val activeTabItems = if (internal.activeTab == ProductCategories.WITH_ME) withMeItems else recommendedItems

        // Local filter query and tag
        val query = internal.searchQuery
        val tag = internal.selectedTag

        // The query matches as a case-insensitive substring of the name, description, creator name
        // or raw tags string. A null creator name never matches, and a blank query matches
        // everything. Both the query test and the tag test must pass.
        val filteredItems = activeTabItems.filter { item ->
            val matchesQuery = query.isBlank() ||
                    item.name.contains(query, ignoreCase = true) ||
                    item.description.contains(query, ignoreCase = true) ||
                    item.creatorName?.contains(query, ignoreCase = true) == true ||
                    item.tags.contains(query, ignoreCase = true)

            // The tag test is exact and case-sensitive, unlike the query test. With tags
            // "handmade, gift", splitting and trimming gives "handmade" and "gift", so the
            // selected tag "gift" matches but "Gift" does not.
            val matchesTag = tag == null || item.tags.split(",").map { it.trim() }.contains(tag)
            matchesQuery && matchesTag
        }

        // Collect available Tags in active tab
        val availableTags = activeTabItems
            .flatMap { it.tags.split(",").map { t -> t.trim() }.filter { it.isNotEmpty() } }
            .distinct()
            .sorted()

        // Estimated on-hand value for "With Me"
        val totalOnHandValue = withMeItems
            .filter { it.isAvailable }
            .sumOf { it.price * (if (it.stockCount > 0) it.stockCount else 1) }

        // totalOnHandValue counts only available WITH_ME items, and a stock of 0 counts as one unit.
        // For example, 200 × 3 plus 150 with stock 0 gives 750.
        CatalogUiState(
            activeTab = internal.activeTab,
            searchQuery = internal.searchQuery,
            selectedTag = internal.selectedTag,
            allWithMe = withMeItems,
            allRecommended = recommendedItems,
            displayedProducts = filteredItems,
            availableTags = availableTags,
            totalOnHandValue = totalOnHandValue,
            onHandCount = withMeItems.size,
            recommendedCount = recommendedItems.size,
            selectedProductForDetail = internal.selectedProductForDetail,
            isPresentationMode = internal.isPresentationMode,
            isFormOpen = internal.isFormOpen,
            formState = internal.formState,
            userMessage = internal.userMessage
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = CatalogUiState()
    )

    // Event: Switch Active Tab
    fun selectTab(tab: String) {
        // availableTags is built only from the active tab, so a tag kept from the other tab could
        // match nothing and empty the list.
        _internalState.update { state ->
            state.copy(activeTab = tab, selectedTag = null) // reset tag filter when switching big categories
        }
    }

    // Event: Update Search Query
    fun setSearchQuery(query: String) {
        // The query is kept across tab switches, so it filters whichever tab is active.
        _internalState.update { it.copy(searchQuery = query) }
    }

    // Event: Select or de-select tag
    fun selectTag(tag: String?) {
        // Choosing the tag that is already selected clears it, and passing null also clears it.
        // For example, selecting "gift" twice leaves no tag filter.
        _internalState.update { state ->
            state.copy(selectedTag = if (state.selectedTag == tag) null else tag)
        }
    }

    // Event: Open Product detail bottom sheet
    fun openDetail(product: ProductEntity) {
        // This stores a snapshot of the entity, not its id, so the sheet does not follow database
        // changes. That is why saveProduct, toggleAvailability and adjustStock rewrite this field
        // for the product they change.
        _internalState.update { it.copy(selectedProductForDetail = product) }
    }

    fun closeDetail() {
        _internalState.update { it.copy(selectedProductForDetail = null) }
    }

    // Toggle presentation mode overlay
    fun togglePresentationMode() {
        _internalState.update { it.copy(isPresentationMode = !it.isPresentationMode) }
    }

    // ----- FORMS & DATABASE OPERATIONS -----

    fun openAddSheet(category: String = _internalState.value.activeTab) {
        // The default argument reads activeTab at call time. Any form in progress is replaced by a
        // blank one whose stock starts at 1.
        _internalState.update { state ->
            state.copy(
                isFormOpen = true,
                formState = ProductFormState(
                    category = category,
                    stockCount = 1
                )
            )
        }
    }

    /**
     * Fills the form from an existing product. For example, a price of 500.0 is shown as "500" and
     * 500.5 as "500.5".
     */
    fun openEditSheet(product: ProductEntity) {
        // Show price without decimals if it's whole
        val priceStr = if (product.price % 1.0 == 0.0) product.price.toInt().toString() else product.price.toString()
        // isEditMode makes saveProduct keep this id and call updateProduct. Null creator fields
        // become empty strings here, and saveProduct turns blank values back into null.
        _internalState.update { state ->
            state.copy(
                isFormOpen = true,
                formState = ProductFormState(
                    id = product.id,
                    name = product.name,
                    price = priceStr,
                    description = product.description,
                    category = product.category,
                    imageUri = product.imageUri,
                    creatorName = product.creatorName ?: "",
                    creatorContact = product.creatorContactOrLink ?: "",
                    stockCount = product.stockCount,
                    tags = product.tags,
                    isEditMode = true
                )
            )
        }
    }

    fun closeForm() {
        // Resets to a fresh form, which also clears errors, isSaving and edit mode. saveProduct
        // calls it after a successful write.
        _internalState.update { it.copy(isFormOpen = false, formState = ProductFormState()) }
    }

    /**
     * A null argument means "leave as is", so callers pass only the fields that changed. imageUri
     * cannot use null to clear, so the empty string that removeFormImage passes clears it.
     * Changing the name or price drops that field's validation error.
     */
    fun updateFormField(
        name: String? = null,
        price: String? = null,
        description: String? = null,
        category: String? = null,
        creatorName: String? = null,
        creatorContact: String? = null,
        stockCount: Int? = null,
        tags: String? = null,
        imageUri: String? = null
    ) {
        // The current form is read inside the update lambda, so an image path written by a
        // coroutine cannot overwrite fields typed in the meantime.
        _internalState.update { state ->
            val current = state.formState
            state.copy(
                formState = current.copy(
                    name = name ?: current.name,
                    price = price ?: current.price,
                    description = description ?: current.description,
                    category = category ?: current.category,
                    imageUri = if (imageUri == "") null else (imageUri ?: current.imageUri),
                    creatorName = creatorName ?: current.creatorName,
                    creatorContact = creatorContact ?: current.creatorContact,
                    stockCount = stockCount ?: current.stockCount,
                    tags = tags ?: current.tags,
                    nameError = if (name != null) null else current.nameError,
                    priceError = if (price != null) null else current.priceError
                )
            )
        }
    }

    // Actually save/persist picked image from Uri or Bitmap
    fun onImageSelectedFromUri(uri: Uri) {
        // The repository copies the picked image and returns a local path, which goes into the
        // form. If it fails, the form's image stays unchanged and only a message is shown.
        viewModelScope.launch {
            try {
                val localAbsolutePath = repository.persistImageFromUri(uri)
                updateFormField(imageUri = localAbsolutePath)
            } catch (e: Exception) {
                _internalState.update {
                    it.copy(userMessage = "Failed to load image: ${e.localizedMessage ?: "Unknown error"}")
                }
            }
        }
    }

    /**
     * Works like onImageSelectedFromUri, but the image is a captured bitmap saved by the
     * repository.
     */
    fun onImageCapturedFromBitmap(bitmap: Bitmap) {
        viewModelScope.launch {
            try {
                val localAbsolutePath = repository.persistBitmap(bitmap)
                updateFormField(imageUri = localAbsolutePath)
            } catch (e: Exception) {
                _internalState.update {
                    it.copy(userMessage = "Failed to save camera photo: ${e.localizedMessage ?: "Unknown error"}")
                }
            }
        }
    }

    fun removeFormImage() {
        // The empty string is the value updateFormField treats as "clear the image".
        updateFormField(imageUri = "")
    }

    fun saveProduct() {
        // The form is read once here, so edits made while the save coroutine runs are not included
        // in the saved entity.
        val form = _internalState.value.formState
        val trimmedName = form.name.trim()
        // Strips the listed currency markers and thousands commas before parsing, so "$1,250"
        // becomes "1250". "Rs." is removed before "Rs" so the dot is not left behind. Otherwise
        // "Rs.500" would become ".500" and parse as 0.5.
        val rawPrice = form.price.trim()
            .replace("\u20b9", "")
            .replace("Rs.", "", ignoreCase = true)
            .replace("Rs", "", ignoreCase = true)
            .replace("$", "")
            .replace(",", "")

        // Both checks always run, so the name and price errors can show at the same time.
        var isValid = true
        var nameErr: String? = null
        var priceErr: String? = null

        if (trimmedName.isEmpty()) {
            nameErr = "Product name is required"
            isValid = false
        }

        // Input that does not parse, or is negative, is rejected, but zero is accepted.
        val parsedPrice = rawPrice.toDoubleOrNull()
        if (parsedPrice == null || parsedPrice < 0.0) {
            priceErr = "Enter a valid price in rupees (e.g. 500 or 500.50)"
            isValid = false
        }

        // Both error fields are written, including null for a valid field, so an error from an
        // earlier attempt is cleared.
        if (!isValid) {
            _internalState.update {
                it.copy(formState = it.formState.copy(nameError = nameErr, priceError = priceErr))
            }
            return
        }

        // Save!
        viewModelScope.launch {
            // isSaving stays true until closeForm resets the form on success or the catch block
            // sets it back to false on failure.
            _internalState.update {
                it.copy(formState = it.formState.copy(isSaving = true))
            }

            try {
                // A new product gets id 0L, and an edit keeps its id. The price fallback is never
                // used because invalid input already returned. Stock is clamped at zero, and
                // availability is set from the stock, so saving with stock 0 marks the product
                // unavailable whatever it was before.
                val dbEntity = ProductEntity(
                    id = if (form.isEditMode) form.id else 0L,
                    name = trimmedName,
                    price = parsedPrice ?: 0.0,
                    description = form.description.trim(),
                    category = form.category,
                    imageUri = form.imageUri,
                    creatorName = form.creatorName.trim().takeIf { it.isNotEmpty() },
                    creatorContactOrLink = form.creatorContact.trim().takeIf { it.isNotEmpty() },
                    stockCount = form.stockCount.coerceAtLeast(0),
                    isAvailable = form.stockCount > 0,
                    tags = form.tags.trim()
                )

                // If the detail sheet shows this product, its snapshot is replaced with the saved
                // entity so the sheet does not show stale values.
                if (form.isEditMode) {
                    repository.updateProduct(dbEntity)
                    _internalState.update {
                        it.copy(
                            selectedProductForDetail = if (it.selectedProductForDetail?.id == dbEntity.id) dbEntity else it.selectedProductForDetail,
                            userMessage = "Updated \"${dbEntity.name}\""
                        )
                    }
                } else {
                    // After an insert, the active tab switches to the product's category so the
                    // new item is visible. The message calls any category other than WITH_ME
                    // "Recommended".
                    repository.insertProduct(dbEntity)
                    // Auto-switch tab view to the category where we added it
                    _internalState.update {
                        it.copy(
                            activeTab = dbEntity.category,
                            userMessage = "Added \"${dbEntity.name}\" to ${if (dbEntity.category == ProductCategories.WITH_ME) "With Me" else "Recommended"}"
                        )
                    }
                }

                // The form is closed only after the repository write and the message update have
                // both succeeded.
                closeForm()
            } catch (e: Exception) {
                // On failure the form stays open with its values, so the user can correct them or
                // try again.
                _internalState.update {
                    it.copy(
                        formState = it.formState.copy(isSaving = false),
                        userMessage = "Error saving product: ${e.localizedMessage}"
                    )
                }
            }
        }
    }

    // Temporarily store the deleted product to allow undo
    private var lastDeletedProduct: ProductEntity? = null

    /**
     * The product is recorded before the delete runs, even if the delete then fails. Each delete
     * overwrites the record, so only the most recent one can be undone.
     */
    fun deleteProduct(product: ProductEntity) {
        lastDeletedProduct = product
        viewModelScope.launch {
            try {
                repository.deleteProduct(product)
                _internalState.update {
                    it.copy(
                        selectedProductForDetail = if (it.selectedProductForDetail?.id == product.id) null else it.selectedProductForDetail,
                        userMessage = "Deleted \"${product.name}\""
                    )
                }
            } catch (e: Exception) {
                _internalState.update { it.copy(userMessage = "Error deleting product: ${e.localizedMessage}") }
            }
        }
    }

    fun undoDelete() {
        // Does nothing if no deleted product is recorded. The product is inserted again with its
        // original id and fields.
        val productToRestore = lastDeletedProduct ?: return
        viewModelScope.launch {
            try {
                repository.insertProduct(productToRestore)
                _internalState.update { it.copy(userMessage = "Restored \"${productToRestore.name}\"") }
                // This is cleared only after a successful insert, so a failed restore can be
                // retried, and only if no later delete has replaced it meanwhile.
                if (lastDeletedProduct === productToRestore) lastDeletedProduct = null
            } catch (e: Exception) {
                _internalState.update { it.copy(userMessage = "Error restoring product: ${e.localizedMessage}") }
            }
        }
    }

    // Toggle Availability quickly
    fun toggleAvailability(product: ProductEntity) {
        // The new value is the inverse of the snapshot passed in, not of the current database row.
        // The detail sheet is refreshed only if it shows this product.
        viewModelScope.launch {
            val newAvailable = !product.isAvailable
            repository.toggleAvailability(product.id, newAvailable)
            _internalState.update {
                it.copy(
                    selectedProductForDetail = if (it.selectedProductForDetail?.id == product.id) product.copy(isAvailable = newAvailable) else it.selectedProductForDetail
                )
            }
        }
    }

    // Adjust Stock Quantity quickly
    fun adjustStock(product: ProductEntity, delta: Int) {
        // The new quantity is clamped at zero. For example, stock 2 with delta -5 gives 0, and an
        // available product is then switched to unavailable. Raising stock from 0 switches it back
        // to available. The detail snapshot gets the same two values that were written.
        viewModelScope.launch {
            val newQty = (product.stockCount + delta).coerceAtLeast(0)
            repository.updateStock(product.id, newQty)

            // Auto toggle availability if stock hits 0 or goes above 0
            if (newQty == 0 && product.isAvailable) {
                repository.toggleAvailability(product.id, false)
            } else if (newQty > 0 && !product.isAvailable) {
                repository.toggleAvailability(product.id, true)
            }

            _internalState.update {
                it.copy(
                    selectedProductForDetail = if (it.selectedProductForDetail?.id == product.id) {
                        product.copy(stockCount = newQty, isAvailable = newQty > 0)
                    } else it.selectedProductForDetail
                )
            }
        }
    }

    /**
     * Called once the message has been shown, so it is not shown again on the next state change.
     */
    fun clearUserMessage() {
        _internalState.update { it.copy(userMessage = null) }
    }

    // Demo inventory data injector
    fun resetToDemoData() {
        // Inserts the samples one at a time without removing existing rows. If one insert fails,
        // the samples inserted before it remain.
        viewModelScope.launch {
            try {
                AppDatabase.getSampleProducts().forEach { sample ->
                    repository.insertProduct(sample)
                }
                _internalState.update { it.copy(userMessage = "Loaded sample inventory items") }
            } catch (e: Exception) {
                _internalState.update { it.copy(userMessage = "Failed to load items: ${e.localizedMessage}") }
            }
        }
    }

    // Factory Companion Object to inject context and create repository
    companion object {
        /**
         * The factory ignores modelClass and always builds a ProductViewModel, with a repository
         * made from the database's DAO and the application.
         */
        fun provideFactory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val database = AppDatabase.getDatabase(application)
                    val repository = ProductRepository(database.productDao(), application)
                    return ProductViewModel(application, repository) as T
                }
            }
        }
    }
}
