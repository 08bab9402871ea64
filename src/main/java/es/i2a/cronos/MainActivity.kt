/*
 * Shows one themed Compose text on launch, with a preview of the same text for the design tools.
 */
package es.i2a.cronos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import es.i2a.cronos.ui.theme.CronosTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CronosTheme {
                Greeting("Android")
            }
        }
    }
}

/**
 * Builds the text with a string template, so the name "Android" gives "Hello Android!". The
 * modifier goes straight to Text.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    CronosTheme {
        Greeting("Android")
    }
}
