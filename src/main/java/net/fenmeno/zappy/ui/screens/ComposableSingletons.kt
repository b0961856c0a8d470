/*
 * Holds fixed Compose lambdas that draw the static text for the home, control and settings
 * screens. Each one is stored as a val on a nested object, so it is built once and the same
 * instance is handed out every time a screen reads it. The receiver type of each lambda picks the
 * slot it fits: RowScope ones suit row content such as button bodies, and plain ones suit
 * single-content slots such as titles and field labels.
 */
package net.fenmeno.zappy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    internal object HomeScreenKt {
        /**
         * The colour literal has a 0xFF alpha byte, so the text is fully opaque. The 12dp padding
         * sits inside whatever surface shows the notice.
         */
        internal val notificationsOffText: @Composable (() -> Unit) = @Composable {
            Text(
                text = "Notifications are off for Zappy, so it can't sit in the notification bar. Tap to allow.",
                modifier = Modifier.padding(12.dp),
                color = Color(0xFF3A2C00),
            )
        }
        internal val useThisOneLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Use this one")
        }
        internal val ignoreLabel: @Composable (RowScope.() -> Unit) = @Composable {
            // The "24 h" is only label text. Nothing here sets or measures how long an ignore
            // lasts.
            Text("Ignore 24 h")
        }
    }

    internal object ControlScreenKt {
        /**
         * The ColumnScope receiver lets this run inside a parent column. It still wraps its two
         * texts in its own Column, which adds 16dp padding and 8dp between the title and the body.
         */
        internal val controlsOffNotice: @Composable ColumnScope.() -> Unit = @Composable {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Controls are off for now",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Zappy reads your Pavlok's battery and connection. Vibrate, beep, LED and zap stay off until the buttons are matched to the right Pavlok settings in a supervised test, so nothing can ever zap by mistake.",
                )
            }
        }
        internal val zapLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Zap")
        }
        /**
         * This label is kept apart from zapLabel so the confirm step reads differently from the
         * first tap.
         */
        internal val confirmZapLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Zap!")
        }
        internal val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Cancel")
        }
        /**
         * This takes no receiver, unlike the button labels, so it fits a plain title slot.
         */
        internal val zapDialogTitle: @Composable (() -> Unit) = @Composable {
            Text("Confirm Zap")
        }
        internal val sendLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Send")
        }
    }

    internal object SettingsScreenKt {
        internal val hourLabel: @Composable (() -> Unit) = @Composable {
            // The 0-23 range is shown only as a hint. No value is checked here.
            Text("at hour (0-23)")
        }
        internal val belowLabel: @Composable (
            () ->
            Unit
        ) = @Composable {
            Text("below %")
        }
        internal val saveReminderLabel: @Composable (
            RowScope.() ->
            Unit
        ) = @Composable { Text("Save reminder") }
        internal val exportLabel: @Composable (
            RowScope.() ->
            Unit
        ) = @Composable {
            Text("Export battery history (CSV)")
        }
        /**
         * These three labels are plain lambdas, so they fit text-field label slots rather than
         * button content.
         */
        internal val ntfyUrlLabel: @Composable (
            () ->
            Unit
        ) = @Composable { Text("ntfy server URL") }
        internal val topicLabel: @Composable (
            () ->
            Unit
        ) = @Composable { Text("topic") }
        internal val tokenLabel: @Composable (
            () ->
            Unit
        ) = @Composable { Text("token (optional)") }
        internal val saveLabel: @Composable (
            RowScope.() ->
            Unit
        ) = @Composable { Text("Save") }
    }
}
