/*
 * Builds the settings screen, where the user edits the charge reminder, exports readings to CSV
 * and sets the optional ntfy forwarding. Each editable value starts from a snapshot read from the
 * view model once and is then kept in local Compose state. Values reach the view model only
 * through saveReminder and saveNtfy, which run when a switch or button is tapped. The CSV export
 * runs in a coroutine scope tied to this screen and reports its result in a text line.
 */
package net.fenmeno.zappy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import net.fenmeno.zappy.ui.ZappyViewModel

@Composable
fun SettingsScreen(vm: ZappyViewModel) {
    // Read only once on first composition; the url, topic and key in this triple seed the three
    // fields, and later view model changes are not picked up while the screen stays composed.
    val ntfy = remember { vm.ntfySettings() }
    var ntfyUrl by remember { mutableStateOf(ntfy.first) }
    var ntfyTopic by remember { mutableStateOf(ntfy.second) }
    var ntfyKey by remember { mutableStateOf(ntfy.third) }
    // An empty status hides the status line; it becomes "Saved" after a save and nothing here
    // clears it again.
    var ntfyStatus by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Battery checks", style = MaterialTheme.typography.titleMedium)
        Text(
            "Zappy connects every 3 hours, reads the battery once and disconnects, so the Pavlok's own battery lasts. " +
                "Alerts at 25% and 10% (once each per drop), and once if the Pavlok couldn't be reached at a check.",
        )
        HorizontalDivider()
        // Holds enabled flag, hour and "below %" threshold, in that order.
        val reminder = remember { vm.reminder() }
        var reminderEnabled by remember { mutableStateOf(reminder.first) }
        // Hour and threshold are kept as text so the fields can be blank while editing; they are
        // only turned back into Int when saved.
        var reminderHour by remember { mutableStateOf(reminder.second.toString()) }
        var reminderBelow by remember { mutableStateOf(reminder.third.toString()) }
        // Coroutines launched here are cancelled when the screen leaves composition, so an export
        // still running at that point is dropped.
        val scope = rememberCoroutineScope()
        var exportNote by remember { mutableStateOf("") }
        Text("Charge reminder", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling saves at once with the current field text and the same fallbacks as the
            // save button, so unsaved hour and threshold edits are stored too.
            Switch(reminderEnabled, onCheckedChange = {
                reminderEnabled = it
                vm.saveReminder(it, reminderHour.toIntOrNull() ?: 22, reminderBelow.toIntOrNull() ?: 50)
            })
            Spacer(Modifier.width(8.dp))
            Text("Remind me to charge when the Pavlok is low in the evening")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                reminderHour,
                { reminderHour = it.filter(Char::isDigit).take(2) },
                label = ComposableSingletons.SettingsScreenKt.hourLabel,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                reminderBelow,
                { reminderBelow = it.filter(Char::isDigit).take(2) },
                label = ComposableSingletons.SettingsScreenKt.belowLabel,
                modifier = Modifier.weight(1f),
            )
        }
        Button({
            // Blank or non-numeric fields fall back to hour 22 and 50%; digits are not range-checked here,
            // so "99" is passed through as 99.
            vm.saveReminder(reminderEnabled, reminderHour.toIntOrNull() ?: 22, reminderBelow.toIntOrNull() ?: 50)
        }, Modifier.fillMaxWidth(), content = ComposableSingletons.SettingsScreenKt.saveReminderLabel)
        Text(
            "Uses the last battery reading (no extra Bluetooth connection).",
            style = MaterialTheme.typography.bodySmall,
        )
        Button({
            scope.launch {
                // The string from exportCsv becomes the note; any Exception is turned into an
                // error note instead of reaching the caller.
                exportNote = try { vm.exportCsv() } catch (e: Exception) { "Couldn't export: ${e.message}" }
            }
        }, Modifier.fillMaxWidth(), content = ComposableSingletons.SettingsScreenKt.exportLabel)
        // The note appears only after an export has finished or failed.
        if (exportNote.isNotEmpty()) Text(exportNote)
        HorizontalDivider()
        Text("ntfy (optional)", style = MaterialTheme.typography.titleMedium)
        Text(
            "Alerts always show on this phone. Fill these in to also send them to ntfy; nothing is sent while the URL is empty.",
        )
        OutlinedTextField(ntfyUrl, { ntfyUrl = it }, label = ComposableSingletons.SettingsScreenKt.ntfyUrlLabel, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(ntfyTopic, { ntfyTopic = it }, label = ComposableSingletons.SettingsScreenKt.topicLabel, modifier = Modifier.fillMaxWidth())
        // The password transformation masks only what is shown; the state holds the token exactly
        // as typed.
        OutlinedTextField(
            ntfyKey, { ntfyKey = it }, label = ComposableSingletons.SettingsScreenKt.tokenLabel,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )
        Button({
            // Values are passed untrimmed and unchecked; "Saved" is set only if saveNtfy returns
            // without throwing.
            vm.saveNtfy(ntfyUrl, ntfyTopic, ntfyKey)
            ntfyStatus = "Saved"
        }, Modifier.fillMaxWidth(), content = ComposableSingletons.SettingsScreenKt.saveLabel)
        if (ntfyStatus.isNotEmpty()) Text(ntfyStatus)
    }
}
