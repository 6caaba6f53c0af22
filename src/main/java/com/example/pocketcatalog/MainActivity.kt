/*
 * Starts the single Compose screen inside MaterialTheme and hands it an activity-scoped
 * ProductViewModel.
 */
package com.example.pocketcatalog

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.ui.CatalogScreen
import com.example.ui.ProductViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels builds the model once through provideFactory and returns that same instance after
     * configuration changes, so the screen's state survives rotation.
     */
    private val viewModel: ProductViewModel by viewModels { ProductViewModel.provideFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                CatalogScreen(viewModel)
            }
        }
    }
}
