/*
 * Holds one immutable snapshot of the catalog screen: tab, search and tag filters, full and
 * displayed product lists, totals, detail and form overlays, and a pending message.
 */
package com.example.ui

import com.example.data.local.ProductCategories
import com.example.data.local.ProductEntity

/**
 * All defaults together give the starting state: WITH_ME tab, no filters, no products, zero
 * totals.
 */
data class CatalogUiState(
    val activeTab: String = ProductCategories.WITH_ME,
    val searchQuery: String = "",
    val selectedTag: String? = null,
    val allWithMe: List<ProductEntity> = emptyList(),
    val allRecommended: List<ProductEntity> = emptyList(),
    val displayedProducts: List<ProductEntity> = emptyList(),
    val availableTags: List<String> = emptyList(),
    val totalOnHandValue: Double = 0.0,
    val onHandCount: Int = 0,
    val recommendedCount: Int = 0,
    val selectedProductForDetail: ProductEntity? = null,
    val isPresentationMode: Boolean = false,
    val isFormOpen: Boolean = false,
    val formState: ProductFormState = ProductFormState(),
    val userMessage: String? = null
)
