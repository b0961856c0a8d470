/*
 * Builds a scrolling control panel whose cards each send one device command through the view model
 * at an intensity chosen on a 0 to 100 slider. Vibe, beep and LED share the stateless StimControl
 * card, whose slider writes back into intensity state held by ControlScreen. Zap has its own card,
 * and its button only raises a flag that shows a confirmation dialog, which is the only place a
 * Zap command is sent.
 */
package net.fenmeno.zappy.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.fenmeno.zappy.ble.PavlokCommand
import net.fenmeno.zappy.ui.ZappyViewModel

@Composable
fun ControlScreen(vm: ZappyViewModel) {
    // Plain remember keeps these values across recompositions but resets them to their defaults
    // whenever the screen leaves composition.
    var vibeInt by remember { mutableIntStateOf(50) }
    var beepInt by remember { mutableIntStateOf(50) }
    var zapInt by remember { mutableIntStateOf(30) }
    var ledInt by remember { mutableIntStateOf(50) }

    // Gates the dialog drawn after the Column, so the zap button never sends directly.
    var showZapConfirm by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.ControlScreenKt.controlsOffNotice)

        // The send lambda reads vibeInt when clicked, so moving the slider to 72 and pressing send
        // emits Vibrate(72).
        StimControl(
            label = "Vibe",
            intensity = vibeInt,
            onSlider = { vibeInt = it },
            onSend = { vm.sendCommand(PavlokCommand.Vibrate(vibeInt)) }
        )

        StimControl(
            label = "Beep",
            intensity = beepInt,
            onSlider = { beepInt = it },
            onSend = { vm.sendCommand(PavlokCommand.Beep(beepInt)) }
        )

        StimControl(
            label = "LED",
            intensity = ledInt,
            onSlider = { ledInt = it },
            onSend = { vm.sendCommand(PavlokCommand.Led(ledInt)) }
        )

        // Zap: red button, requires confirmation
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("Zap \u26a1\u26a1", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Reads the same zapInt that the dialog text and the confirm action use, so the
                // number shown here is the number sent.
                Text("Intensity: $zapInt%")
                // Slider floats are truncated by toInt, so a drag to 49.7 stores 49, and the range
                // keeps values between 0 and 100.
                Slider(
                    value = zapInt.toFloat(),
                    onValueChange = { zapInt = it.toInt() },
                    valueRange = 0f..100f
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { showZapConfirm = true },
                    content = ComposableSingletons.ControlScreenKt.zapLabel,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                )
            }
        }
    }

    // Confirming clears the flag and then sends Zap at the zapInt current at that moment, while
    // cancelling or tapping outside only clears the flag.
    if (showZapConfirm) {
        AlertDialog(
            onDismissRequest = { showZapConfirm = false },
            title = ComposableSingletons.ControlScreenKt.zapDialogTitle,
            confirmButton = {
                TextButton(onClick = {
                    showZapConfirm = false
                    vm.sendCommand(PavlokCommand.Zap(zapInt))
                }, content = ComposableSingletons.ControlScreenKt.confirmZapLabel)
            },
            dismissButton = {
                TextButton(onClick = { showZapConfirm = false }, content = ComposableSingletons.ControlScreenKt.cancelLabel)
            },
            text = { Text("Send zap at $zapInt% intensity?") }
        )
    }
}

/**
 * Holds no state of its own, so the caller owns the value and must feed every onSlider change back
 * as the new intensity.
 */
@Composable
private fun StimControl(label: String, intensity: Int, onSlider: (Int) -> Unit, onSend: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the label take the spare width, which pushes the send button to
                // the end of the row.
                Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Button(onClick = onSend, content = ComposableSingletons.ControlScreenKt.sendLabel)
            }
            Text("Intensity: $intensity%")
            Slider(
                value = intensity.toFloat(),
                onValueChange = { onSlider(it.toInt()) },
                valueRange = 0f..100f
            )
        }
    }
}
