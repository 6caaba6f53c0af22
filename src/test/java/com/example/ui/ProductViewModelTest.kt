/*
 * Drives ProductViewModel, built through its factory, against the real repository and Room
 * database. setUp starts a collector on uiState and waits for the eight seeded samples. Each test
 * then calls view model actions and polls for the expected state with awaitUiState, which runs the
 * main looper between checks. tearDown cancels the collector and closes and clears the database
 * singleton, so the next test seeds a fresh database.
 */
package com.example.ui

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The view model as its factory builds it, over the real repository and Room database. */
@RunWith(RobolectricTestRunner::class)
class ProductViewModelTest {
    private lateinit var viewModel: ProductViewModel
    private lateinit var collector: Job

    @Before
    fun setUp() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        viewModel = ProductViewModel.provideFactory(application).create(ProductViewModel::class.java)
        // This collector does nothing with the values, but it keeps uiState subscribed for the
        // whole test; tearDown cancels it.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { viewModel.uiState.collect {} }
        // Eight is the 5 with-me samples plus the 3 recommended ones that the first test counts.
        awaitState { it.allWithMe.size + it.allRecommended.size == 8 }
    }

    @After
    fun tearDown() {
        collector.cancel()
        closeDatabase()
    }

    private fun awaitState(condition: (CatalogUiState) -> Boolean): CatalogUiState =
        awaitUiState(viewModel, condition)

    @Test
    fun newDatabaseHoldsTheSamplesOnceWithTheirOnHandValue() {
        // The state is read only after this pause, so a repeated seeding would show up as more
        // than 5 and 3 rows.
        Thread.sleep(500) // time for a second seeding, were there one
        val state = awaitState { true }
        assertEquals(5, state.allWithMe.size)
        assertEquals(3, state.allRecommended.size)
        assertEquals(5, state.onHandCount)
        assertEquals(3, state.recommendedCount)
        // Five displayed rows means the default tab lists the with-me items.
        assertEquals(5, state.displayedProducts.size)
        // 27000 × 2 + 20500 × 3 + 14999 + 73900 + 99900
        assertEquals(304299.0, state.totalOnHandValue, 0.001)
    }

    @Test
    fun saveProductRejectsAnEmptyNameAndABadPriceTogether() {
        viewModel.openAddSheet()
        viewModel.updateFormField(name = "  ", price = "abc")
        viewModel.saveProduct()
        // A single save reports both errors, so waiting on the name error is enough to find both.
        val form = awaitState { it.formState.nameError != null }.formState
        assertEquals("Product name is required", form.nameError)
        assertTrue(form.priceError!!.startsWith("Enter a valid price"))
        // A failed save leaves the sheet open.
        assertTrue(awaitState { true }.isFormOpen)
        // Editing a field clears only that field's error.
        viewModel.updateFormField(name = "Mug")
        val edited = awaitState { it.formState.nameError == null }.formState
        assertTrue(edited.priceError != null)
    }

    @Test
    fun savedPricesDropTheRupeeMarksAndANewItemOpensItsTab() {
        viewModel.openAddSheet(category = "RECOMMENDED")
        // The name's outer spaces are trimmed, and "₹1,250.50" is stored as 1250.5. Saving into
        // RECOMMENDED also switches the active tab there.
        viewModel.updateFormField(name = " Walnut Tray ", price = "₹1,250.50", tags = "Wood")
        viewModel.saveProduct()
        val state = awaitState { s -> s.allRecommended.any { it.name == "Walnut Tray" } && !s.isFormOpen }
        assertEquals("RECOMMENDED", state.activeTab)
        assertEquals(1250.5, state.allRecommended.first { it.name == "Walnut Tray" }.price, 0.0)
        assertEquals("Added \"Walnut Tray\" to Recommended", state.userMessage)

        viewModel.openAddSheet(category = "WITH_ME")
        // "Rs.500" parses to 500.0, and this save moves the active tab back to WITH_ME.
        viewModel.updateFormField(name = "Desk Lamp", price = "Rs.500")
        viewModel.saveProduct()
        val lamp = awaitState { s -> s.allWithMe.any { it.name == "Desk Lamp" } && s.activeTab == "WITH_ME" }
        assertEquals(500.0, lamp.allWithMe.first { it.name == "Desk Lamp" }.price, 0.0)
    }

    @Test
    fun editingUpdatesTheRowAndTheOpenDetail() {
        val camera = awaitState { true }.allWithMe.first { it.name == "Alpha a6400 Camera" }
        viewModel.openDetail(camera)
        viewModel.openEditSheet(camera)
        // The edit sheet prefills the price as "73900", with no decimal part.
        assertEquals("73900", awaitState { it.formState.isEditMode }.formState.price)
        // A stock count of 0 makes the saved row unavailable, and the open detail is replaced by
        // the saved row.
        viewModel.updateFormField(price = "70000.5", stockCount = 0)
        viewModel.saveProduct()
        val state = awaitState { s ->
            s.allWithMe.any { it.id == camera.id && it.price == 70000.5 } && s.selectedProductForDetail?.price == 70000.5
        }
        val saved = state.allWithMe.first { it.id == camera.id }
        assertFalse(saved.isAvailable)
        assertEquals(saved, state.selectedProductForDetail)
        // An edit replaces the row in place, so the count stays at 5.
        assertEquals(5, state.allWithMe.size)
    }

    @Test
    fun deleteThenUndoRestoresTheSameRow() {
        val watch = awaitState { true }.allWithMe.first { it.name == "Series 7 Smartwatch" }
        viewModel.openDetail(watch)
        viewModel.deleteProduct(watch)
        // Deleting also closes the detail that was open for the same item.
        val deleted = awaitState { s -> s.allWithMe.none { it.id == watch.id } && s.userMessage != null }
        assertEquals("Deleted \"Series 7 Smartwatch\"", deleted.userMessage)
        assertNull(deleted.selectedProductForDetail)

        viewModel.undoDelete()
        val restored = awaitState { s -> s.allWithMe.any { it.id == watch.id } }
        // Undo brings back a row equal to the original, id included.
        assertEquals(watch, restored.allWithMe.first { it.id == watch.id })
    }

    @Test
    fun stockStopsAtZeroAndAvailabilityFollowsIt() {
        val shoes = awaitState { true }.allWithMe.first { it.name == "UltraBoost Sneakers" }
        // Whatever the starting count, a change of -5 must land at 0, not below it.
        viewModel.adjustStock(shoes, -5)
        val soldOutState = awaitState { s -> s.allWithMe.first { it.id == shoes.id }.let { it.stockCount == 0 && !it.isAvailable } }
        // An unavailable item leaves the on-hand value.
        assertEquals(304299.0 - 14999.0, soldOutState.totalOnHandValue, 0.001)

        // The refreshed row from state is passed here, not the stale shoes object.
        viewModel.adjustStock(soldOutState.allWithMe.first { it.id == shoes.id }, 2)
        awaitState { s -> s.allWithMe.first { it.id == shoes.id }.let { it.stockCount == 2 && it.isAvailable } }
    }

    @Test
    fun searchAndTagFilterTheActiveTab() {
        // The search ignores case: "SONY" matches exactly two with-me rows, in this order.
        viewModel.setSearchQuery("SONY")
        val sony = awaitState { it.displayedProducts.size == 2 }
        assertEquals(listOf("Noise Cancelling Headphones", "Alpha a6400 Camera"), sony.displayedProducts.map { it.name })
        viewModel.setSearchQuery("")

        viewModel.selectTag("Tech")
        val tech = awaitState { it.selectedTag == "Tech" && it.displayedProducts.size == 3 }
        assertTrue(tech.displayedProducts.all { "Tech" in it.tags })
        // Tags from the unfiltered tab stay listed while a tag filter is active.
        assertTrue("Wearable" in tech.availableTags)
        // Selecting the tag that is already selected clears the filter.
        viewModel.selectTag("Tech")
        assertEquals(5, awaitState { it.selectedTag == null }.displayedProducts.size)

        viewModel.selectTag("Tech")
        // Changing tab drops the tag filter, so all 3 recommended rows show.
        viewModel.selectTab("RECOMMENDED")
        val recommended = awaitState { it.activeTab == "RECOMMENDED" }
        assertNull(recommended.selectedTag)
        assertEquals(3, recommended.displayedProducts.size)
    }

    @Test
    fun aCameraPhotoIsSavedAsAFile() {
        viewModel.openAddSheet()
        // The captured bitmap is written to a file, and imageUri holds that file's path.
        viewModel.onImageCapturedFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val path = awaitState { it.formState.imageUri != null }.formState.imageUri!!
        assertTrue(File(path).exists())
        viewModel.removeFormImage()
        assertNull(awaitState { it.formState.imageUri == null }.formState.imageUri)
    }
}

/** Runs the main looper until the view model's state meets the condition, for up to ten seconds. */
fun awaitUiState(viewModel: ProductViewModel, condition: (CatalogUiState) -> Boolean): CatalogUiState {
    // The deadline is wall-clock time, since the work being waited on also runs off the main
    // looper.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling runs every task queued on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        val state = viewModel.uiState.value
        if (condition(state)) return state
        // On timeout, check throws IllegalStateException carrying the last state, for diagnosis.
        check(System.currentTimeMillis() < deadline) { "Timed out; last state: $state" }
        // The short sleep gives background database work time to post new state.
        Thread.sleep(10)
    }
}

/** Each test gets a new app folder, so the database singleton is closed and forgotten after it. */
fun closeDatabase() {
    // INSTANCE is a private static field, so reflection opens it.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    // Setting the field to null makes the next access build a new database instead of reusing the
    // closed one.
    field.set(null, null)
}
