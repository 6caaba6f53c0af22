/*
 * Defines the products table row; Room generates the id when an insert passes the default 0, and
 * createdAt is read from the clock when the object is built.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "products"
)
data class ProductEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val price: Double,
    val description: String,
    val category: String, // "WITH_ME" or "RECOMMENDED"
    val imageUri: String? = null,
    val creatorName: String? = null,
    val creatorContactOrLink: String? = null,
    val stockCount: Int = 1,
    val isAvailable: Boolean = true,
    val tags: String = "", // comma separated tags
    val createdAt: Long = System.currentTimeMillis()
)
