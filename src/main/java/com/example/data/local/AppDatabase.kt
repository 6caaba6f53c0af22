package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * exportSchema is off, and fallbackToDestructiveMigration drops every row when the version changes
 * with no migration, after which onOpen seeds the samples again.
 */
@Database(entities = [ProductEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao

    companion object {
        /**
         * Volatile so an instance written under the lock is seen by threads that read it on the
         * unlocked fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Once set, the instance is returned without taking the lock; the first caller builds
            // it while holding the companion's lock, and a caller that waited for the lock takes it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // Only the application context is kept, so the singleton never holds on to an
                // Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "pocket_catalog.db"
                )
                    .addCallback(DatabaseSeedCallback(context.applicationContext))
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }

        /**
         * Each call makes new entities with id 0, so Room gives them fresh ids and createdAt is
         * the time of the call. The WITH_ME prices here match legacyPrices in onOpen.
         */
        fun getSampleProducts(): List<ProductEntity> {
            return listOf(
                // "With Me" Gadgets/Devices
                ProductEntity(
                    name = "Series 7 Smartwatch",
                    price = 27000.0,
                    description = "Black Aluminum Case, Sport Band",
                    category = ProductCategories.WITH_ME,
                    creatorName = "Apple",
                    stockCount = 2,
                    tags = "Tech, Wearable, Watch"
                ),
                ProductEntity(
                    name = "Noise Cancelling Headphones",
                    price = 20500.0,
                    description = "Silver, 30-hour battery life",
                    category = ProductCategories.WITH_ME,
                    creatorName = "Sony / Bose",
                    stockCount = 3,
                    tags = "Audio, Tech, Wireless"
                ),
                ProductEntity(
                    name = "UltraBoost Sneakers",
                    price = 14999.0,
                    description = "Size 10, Cloud White",
                    category = ProductCategories.WITH_ME,
                    creatorName = "Adidas",
                    stockCount = 1,
                    tags = "Footwear, Fashion"
                ),
                ProductEntity(
                    name = "Alpha a6400 Camera",
                    price = 73900.0,
                    description = "24.2MP, with 16-50mm lens kit",
                    category = ProductCategories.WITH_ME,
                    creatorName = "Sony",
                    stockCount = 1,
                    tags = "Photo, Camera, 4K"
                ),
                ProductEntity(
                    name = "MacBook Air M2",
                    price = 99900.0,
                    description = "256GB SSD, Space Gray",
                    category = ProductCategories.WITH_ME,
                    creatorName = "Apple",
                    stockCount = 1,
                    tags = "Tech, Laptop, M2"
                ),

                // "Recommended" Items from Creators
                ProductEntity(
                    name = "Artisan Leather Backpack",
                    price = 220.0,
                    description = "Hand-stitched vegetable tanned full grain leather",
                    category = ProductCategories.RECOMMENDED,
                    creatorName = "Jonah Pell (Harbor Leatherworks)",
                    creatorContactOrLink = "https://leather.example/jonah",
                    tags = "Leather, Travel, Handcrafted"
                ),
                ProductEntity(
                    name = "Ceramic Pour-Over Coffee Set",
                    price = 45.0,
                    description = "Wheel-thrown speckled stoneware dripper and server",
                    category = ProductCategories.RECOMMENDED,
                    creatorName = "Mira Tolland (Tolland Ceramics)",
                    creatorContactOrLink = "https://ceramics.example/mira",
                    tags = "Coffee, Ceramics, Handmade"
                ),
                ProductEntity(
                    name = "Custom 16-Key Macro Keypad",
                    price = 110.0,
                    description = "CNC aluminum knob, hot-swap mechanical switches",
                    category = ProductCategories.RECOMMENDED,
                    creatorName = "QMK Studios",
                    creatorContactOrLink = "https://qmk.fm",
                    tags = "Hardware, Tech, Keyboard"
                )
            )
        }
    }

    private class DatabaseSeedCallback(
        private val context: Context
    ) : RoomDatabase.Callback() {
        // Set by onCreate and taken by the onOpen that follows it, so a new database is seeded once.
        private var created = false

        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            created = true
            // The insert runs in its own IO coroutine, so it can still be running after the caller
            // that opened the database has its first results.
            CoroutineScope(Dispatchers.IO).launch {
                // The DAO is reached through the singleton, not through db, so the insert goes
                // through Room's generated code.
                val dao = getDatabase(context).productDao()
                dao.insertAll(getSampleProducts())
            }
        }

        /**
         * This runs on every open. An empty table, for example after every product was deleted, is
         * seeded again. The open right after onCreate leaves the seeding to onCreate's coroutine,
         * whose insert may not have finished when a count here would run.
         */
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            if (created) {
                created = false
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                val dao = getDatabase(context).productDao()
                val count = dao.getProductCount()
                if (count == 0) {
                    dao.insertAll(getSampleProducts())
                } else {
                    // Raise the prices of the sample items that are below these values
                    val legacyPrices = mapOf(
                        "Series 7 Smartwatch" to 27000.0,
                        "Noise Cancelling Headphones" to 20500.0,
                        "UltraBoost Sneakers" to 14999.0,
                        "Alpha a6400 Camera" to 73900.0,
                        "MacBook Air M2" to 99900.0
                    )
                    // Rows are matched by name, so a user-added product with the same name is
                    // raised too. A row at 270.0 becomes 27000.0, and one at 30000.0 stays as it
                    // is.
                    for ((name, price) in legacyPrices) {
                        dao.updatePriceIfLow(name, price)
                    }
                }
            }
        }
    }
}
