package com.example.ui

import com.example.data.local.ProductEntity

/**
 * Private, so only this file sees it; defaults match CatalogUiState's for the same fields, without
 * lists, tags or totals.
 */
private data class InternalState(
    val activeTab: String = "WITH_ME",
    val searchQuery: String = "",
    val selectedTag: String? = null,
    val selectedProductForDetail: ProductEntity? = null,
    val isPresentationMode: Boolean = false,
    val isFormOpen: Boolean = false,
    val formState: ProductFormState = ProductFormState(),
    val userMessage: String? = null
)
