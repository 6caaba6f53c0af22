/*
 * Drives the real MainActivity under Robolectric, starting each test from the sample products and
 * acting through test tags and visible text as a user would. A rule calls closeDatabase after each
 * test, once the activity rule has torn down. The helpers wait up to ten seconds for text or tags
 * to appear or disappear, because saves and reloads finish asynchronously. Intents for picking,
 * sharing and links are caught through the Robolectric shadow of the activity instead of starting
 * other apps.
 */
package com.example.pocketcatalog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.ui.ProductViewModel
import com.example.ui.closeDatabase
import com.example.util.CurrencyFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each job as a user does it, on MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so after() runs only once the compose rule has finished
     * with the activity.
     */
    @get:Rule(order = 0)
    val freshDatabase = object : ExternalResource() {
        override fun after() = closeDatabase()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test starts only after a sample product is on screen, meaning the seeded data has
     * loaded.
     */
    @Before
    fun waitForSamples() = waitFor("Series 7 Smartwatch")

    /**
     * Waits up to 10 000 ms until the text's presence equals shown, so shown = false waits for it
     * to vanish; waitUntil throws a timeout if that never happens.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun waitForTag(tag: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * Matches text only inside the detail dialog, since the same text can also be on the card
     * behind it.
     */
    private fun inDetail(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("product_detail_dialog"))

    private fun waitForInDetail(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(inDetail(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the node into view first where it sits in a scrolling column, as a user would. */
    private fun click(tag: String) {
        val node = rule.onNodeWithTag(tag)
        // performScrollTo fails for nodes outside a scrolling container; that failure is ignored
        // and the click is made anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun opensOnTheSamplesWithTheOnHandTotal() {
        // These are the on-hand total and counts the samples produce. The list opens on the With
        // Me tab, so a recommended sample is absent.
        rule.onNodeWithText(CurrencyFormatter.format(304299.0)).assertExists()
        rule.onNodeWithText("5 with me · 3 recommended").assertExists()
        rule.onNodeWithText("Series 7 Smartwatch").assertExists()
        rule.onAllNodesWithText("Artisan Leather Backpack").assertCountEquals(0)
    }

    @Test
    fun tabsSwitchTheList() {
        click("tab_recommended")
        waitFor("Artisan Leather Backpack")
        rule.onAllNodesWithText("Series 7 Smartwatch").assertCountEquals(0)
        click("tab_with_me")
        waitFor("Series 7 Smartwatch")
    }

    @Test
    fun searchFiltersAndItsButtonClears() {
        click("toggle_search_button")
        // The lower-case query is expected to find the sample whose name is in mixed case.
        rule.onNodeWithTag("search_field").performTextInput("macbook")
        waitFor("Series 7 Smartwatch", shown = false)
        rule.onNodeWithText("MacBook Air M2").assertExists()
        // The only clickable node under the search field is the clear button in its trailing icon.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("search_field"))).performClick()
        rule.onNodeWithTag("search_field").assert(hasText(""))
        // Scrolling the lazy list to the smartwatch shows it is back after clearing.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Series 7 Smartwatch"))
    }

    @Test
    fun aTagChipFiltersUntilClickedAgain() {
        // A second click on the same chip clears the tag filter.
        click("tag_chip_Audio")
        waitFor("Series 7 Smartwatch", shown = false)
        rule.onNodeWithText("Noise Cancelling Headphones").assertExists()
        click("tag_chip_Audio")
        waitFor("Series 7 Smartwatch")
    }

    @Test
    fun detailsOpenAndClose() {
        click("product_card_1")
        waitForTag("product_detail_dialog")
        // Sample product 1 starts with 2 in stock, and the stock test below relies on that count.
        rule.onNode(inDetail("2 in stock")).assertExists()
        rule.onNode(inDetail("Black Aluminum Case, Sport Band")).assertExists()
        click("close_detail_button")
        waitForTag("product_detail_dialog", shown = false)
    }

    @Test
    fun addShowsTheNameErrorFirstThenSaves() {
        click("add_product_button")
        // A price typed with a thousands comma is accepted: once a name is added the save goes
        // through, and the card shows 1200.
        rule.onNodeWithTag("form_price").performTextInput("1,200")
        click("save_product_button")
        // Saving without a name shows the name error and keeps the form open.
        waitFor("Product name is required")
        rule.onNodeWithTag("form_name").performTextInput("Desk Lamp")
        click("save_product_button")
        waitForTag("product_form", shown = false)
        waitFor("Added \"Desk Lamp\" to With Me")
        // A new product saved without choosing a category lands in With Me, raising that count
        // from 5 to 6.
        rule.onNodeWithText("6 with me · 3 recommended").assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Desk Lamp"))
        rule.onNodeWithText(CurrencyFormatter.format(1200.0, true)).assertExists()
    }

    @Test
    fun editFromTheDetailUpdatesIt() {
        click("product_card_2")
        click("edit_product_button")
        rule.onNodeWithText("Edit Product").assertExists()
        // performTextReplacement replaces the whole price instead of appending to it.
        rule.onNodeWithTag("form_price").performTextReplacement("21999")
        click("save_product_button")
        waitForTag("product_form", shown = false)
        // The detail stays open under the form, so the new price appears there after saving.
        waitForInDetail(CurrencyFormatter.format(21999.0, true))
    }

    @Test
    fun aGalleryPhotoIsSavedShownOnTheCardAndShared() {
        val picked = File(rule.activity.cacheDir, "picked.png")
        // Writes a 4×4 PNG to the cache directory as the image the picker will return.
        picked.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("add_product_button")
        rule.onNodeWithTag("form_name").performTextInput("Clay Vase")
        rule.onNodeWithTag("form_price").performTextInput("900")
        click("pick_image_button")
        val activity = shadowOf(rule.activity)
        // The launcher's request is read from the shadow activity without consuming it, then
        // answered with a file Uri as if the user had picked that file.
        val request = activity.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // receiveResult is run on the UI thread, where activity results are delivered.
        rule.runOnUiThread {
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitForTag("form_image_preview")
        click("save_product_button")
        waitForTag("product_form", shown = false)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Clay Vase"))

        // Without a factory, the provider returns the instance the activity already created, so
        // its uiState includes the saved product.
        val viewModel = ViewModelProvider(rule.activity)[ProductViewModel::class.java]
        val saved = viewModel.uiState.value.allWithMe.first { it.name == "Clay Vase" }
        val photo = File(saved.imageUri!!)
        assertTrue(photo.exists() && photo.parentFile!!.name == "product_images")
        // Equal lengths show the picked bytes were copied unchanged rather than re-encoded.
        assertEquals(picked.length(), photo.length())

        // Sharing it attaches the photo through the FileProvider.
        click("product_card_${saved.id}")
        click("share_product_button")
        // The share goes out as a chooser whose EXTRA_INTENT holds the SEND intent; the typed
        // getParcelableExtra is deprecated from API 33, hence the suppressions.
        @Suppress("DEPRECATION")
        val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The photo is attached as a content Uri under the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.example.pocketcatalog.fileprovider", stream.authority)
    }

    @Test
    fun deleteAsksFirstAndCanBeUndone() {
        // A long press opens the card's menu, and delete then asks for confirmation before
        // removing the product.
        rule.onNodeWithTag("product_card_1").performTouchInput { longClick() }
        click("long_press_delete_button")
        click("confirm_delete_button")
        waitFor("Series 7 Smartwatch", shown = false)
        waitFor("Deleted \"Series 7 Smartwatch\"")
        // Undo in the snackbar restores the deleted product.
        rule.onNodeWithText("Undo").performClick()
        waitFor("Series 7 Smartwatch")
    }

    @Test
    fun markAsSoldAndRestockChangeTheStock() {
        click("product_card_1")
        // Starting from 2, each Mark as Sold subtracts one. At 0 the button is disabled, and
        // Restock adds one back.
        click("mark_sold_button")
        waitForInDetail("1 in stock")
        click("mark_sold_button")
        waitForInDetail("Sold out")
        rule.onNodeWithTag("mark_sold_button").assertIsNotEnabled()
        click("restock_button")
        waitForInDetail("1 in stock")
    }

    @Test
    fun shareSendsTheProductText() {
        click("product_card_1")
        click("share_product_button")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is expected to start with the product name and formatted price and to
        // state the on-hand count.
        assertTrue(text, text.startsWith("✨ Series 7 Smartwatch - ${CurrencyFormatter.format(27000.0, true)}"))
        assertTrue(text, text.contains("Physical item on hand (2 available)"))
    }

    @Test
    fun theCreatorLinkOpensInTheBrowser() {
        click("tab_recommended")
        // Sample product 7 is a recommended one with a creator link, so its card appears only
        // after switching tabs.
        click("product_card_7")
        rule.onNode(inDetail("Visit Mira Tolland (Tolland Ceramics)")).assertExists()
        click("open_creator_link_button")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://ceramics.example/mira", view.dataString)
    }

    @Test
    fun loadSampleItemsAddsThemAgain() {
        click("settings_button")
        click("load_samples_button")
        // Loading samples adds them beside the existing ones, doubling both counts from 5 and 3.
        waitFor("10 with me · 6 recommended")
        waitFor("Loaded sample inventory items")
    }

    @Test
    fun presentationModeIsReadOnlyUntilTurnedOff() {
        click("settings_button")
        click("presentation_switch")
        waitForTag("presentation_overlay")
        rule.onNodeWithText("Series 7 Smartwatch").assertExists()
        // Neither the add button nor the cards exist while presenting, though the product name
        // still shows in the overlay.
        rule.onAllNodesWithTag("add_product_button").assertCountEquals(0)
        rule.onAllNodesWithTag("product_card_1").assertCountEquals(0)
        click("exit_presentation_button")
        waitForTag("add_product_button")
        waitForTag("presentation_overlay", shown = false)
    }
}
