package com.example.ui

import com.example.data.local.ProductCategories

/**
 * The add/edit form's fields as typed, their errors, and whether it is saving or editing.
 */
data class ProductFormState(
    val id: Long = 0,
    val name: String = "",
    val price: String = "",
    val description: String = "",
    val category: String = ProductCategories.WITH_ME,
    val imageUri: String? = null,
    val creatorName: String = "",
    val creatorContact: String = "",
    val stockCount: Int = 1,
    val tags: String = "",
    val nameError: String? = null,
    val priceError: String? = null,
    val isSaving: Boolean = false,
    val isEditMode: Boolean = false
)
