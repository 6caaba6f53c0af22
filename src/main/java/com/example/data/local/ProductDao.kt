/*
 * Declares the Room queries on the products table: reads return Flows that emit again after the
 * table changes, and writes are suspend functions. The database's seeding callback uses
 * getProductCount, insertAll and updatePriceIfLow.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    /**
     * Within each category group, rows come in id order.
     */
    @Query("SELECT * FROM products ORDER BY category DESC, id ASC") // WITH_ME > RECOMMENDED lexicographical
    fun getAllProducts(): Flow<List<ProductEntity>>

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    fun getProductById(id: Long): Flow<ProductEntity?>

    @Query("SELECT * FROM products WHERE category = :category ORDER BY id ASC")
    fun getProductsByCategory(category: String): Flow<List<ProductEntity>>

    /**
     * REPLACE removes any row with the same id before inserting; an id of 0 gets a generated id,
     * which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProduct(product: ProductEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<ProductEntity>)

    @Update
    suspend fun updateProduct(product: ProductEntity)

    @Delete
    suspend fun deleteProduct(product: ProductEntity)

    @Query("DELETE FROM products WHERE id = :id")
    suspend fun deleteProductById(id: Long)

    @Query("SELECT COUNT(*) FROM products")
    suspend fun getProductCount(): Int

    @Query("UPDATE products SET stockCount = :stockCount WHERE id = :id")
    suspend fun updateStock(id: Long, stockCount: Int)

    @Query("UPDATE products SET isAvailable = :isAvailable WHERE id = :id")
    suspend fun updateAvailability(id: Long, isAvailable: Boolean)

    /**
     * Only raises a price: a row at 20000.0 given 27000.0 is updated, one at 30000.0 is not; every
     * row with that name is matched.
     */
    @Query("UPDATE products SET price = :price WHERE name = :name AND price < :price")
    suspend fun updatePriceIfLow(name: String, price: Double)
}
