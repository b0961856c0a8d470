package net.fenmeno.zappy.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme

/** The app's Material 3 theme: the default colours, type and shapes. */
@Composable
fun ZappyTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
