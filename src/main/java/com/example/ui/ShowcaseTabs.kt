/*
 * Lays out the two catalog tabs; tapping either one selects its category in the view model.
 */
package com.example.ui

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.data.local.ProductCategories

internal class ShowcaseTabs(private val isMyProductsTab: Boolean, private val viewModel: ProductViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // One flag drives both tabs: the first is selected when isMyProductsTab is true and the
        // second when it is false, so exactly one is selected.
        Tab(isMyProductsTab, { viewModel.selectTab(ProductCategories.WITH_ME) }, modifier = Modifier.testTag("tab_with_me"), text = { MyProductsLabel(isMyProductsTab)() })
        Tab(!isMyProductsTab, { viewModel.selectTab(ProductCategories.RECOMMENDED) }, modifier = Modifier.testTag("tab_recommended"), text = { RecommendedLabel(isMyProductsTab)() })
    }
}
