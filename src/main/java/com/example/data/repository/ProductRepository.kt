/*
 * Wraps ProductDao for the product rows and writes product photos into the app's private files
 * folder, returning paths that are then stored on the rows. The row methods forward straight to
 * the DAO and add no checks of their own. The two photo methods switch to Dispatchers.IO and
 * create a fresh file through newImageFile. They then either return that file's absolute path or
 * throw IOException.
 */
package com.example.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.example.data.local.ProductDao
import com.example.data.local.ProductEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The one way the view model reaches the products: the DAO for the rows, and the app's own
 * storage for their photos. Photos go under files/product_images, the folder that
 * res/xml/file_paths shares through the FileProvider.
 */
class ProductRepository(
    private val productDao: ProductDao,
    private val context: Context
) {
    /**
     * Exposed as the DAO returns it, so collectors receive whatever that flow emits.
     */
    val allProducts: Flow<List<ProductEntity>> = productDao.getAllProducts()

    suspend fun insertProduct(product: ProductEntity): Long = productDao.insertProduct(product)

    suspend fun updateProduct(product: ProductEntity) = productDao.updateProduct(product)

    suspend fun deleteProduct(product: ProductEntity) = productDao.deleteProduct(product)

    suspend fun toggleAvailability(id: Long, isAvailable: Boolean) = productDao.updateAvailability(id, isAvailable)

    suspend fun updateStock(id: Long, stockCount: Int) = productDao.updateStock(id, stockCount)

    /** Copies the picked image into the app's storage and returns the copy's absolute path. */
    suspend fun persistImageFromUri(uri: Uri): String = withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes an IOException, so callers get one failure type
        // for an unreadable source; exceptions thrown by the resolver itself pass through
        // unchanged.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        val file = newImageFile()
        // use closes both streams even when copyTo throws, and the bytes are copied as they are,
        // so the copy has the source's exact length.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        file.absolutePath
    }

    /** Saves the camera's bitmap as a JPEG in the app's storage and returns its absolute path. */
    suspend fun persistBitmap(bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        val file = newImageFile()
        // compress returns false when it cannot encode; the empty file is then deleted so no
        // zero-length photo is left behind.
        val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (!written) {
            file.delete()
            throw IOException("Cannot save the photo")
        }
        file.absolutePath
    }

    private fun newImageFile(): File {
        // mkdirs runs on every call and does nothing once the folder exists; its result is not
        // checked.
        val folder = File(context.filesDir, "product_images").apply { mkdirs() }
        // A random UUID name keeps two saves from overwriting each other. The .jpg suffix is used
        // for gallery copies too, whatever format their bytes are in.
        return File(folder, "product_${UUID.randomUUID()}.jpg")
    }
}
