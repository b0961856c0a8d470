/*
 * Renders the app's main screen: a battery tile summarising the latest check, optional banners,
 * and three tabs. HomeScreen collects status, history and notification state from ZappyViewModel
 * and hands status to BatteryTile. BatteryTile turns that status into a headline, a detail line,
 * an elapsed-time line, a background tint and an optional button. Button and banner taps go back
 * to the view model through checkNow, useCandidate, ignoreCandidate and openNotificationSettings.
 * The selected tab is kept only in local remembered state.
 */
package net.fenmeno.zappy.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.fenmeno.zappy.check.BatteryCheck
import net.fenmeno.zappy.check.DaysLeft
import net.fenmeno.zappy.ui.CheckStatus
import net.fenmeno.zappy.ui.ZappyViewModel

@Composable
fun BatteryTile(status: CheckStatus, onCheck: () -> Unit) {
    // The tint starts grey and stays grey for the not-connected and failed-check cases. Only the
    // checking branch and a successful reading replace it.
    var tint = Color(0xFF888888)
    val checkingTint = Color(0xFFFFB300)
    // Every timestamp shown in the tile is formatted through this one function.
    val formatTime: (Long) -> String = BatteryCheck::hhmm
    val level = status.lastLevel
    val value: String
    val detail: String
    val actionLabel: String?
    if (status.checking) {
        value = "Checking…"
        detail = "Reading the battery once, then disconnecting"
        tint = checkingTint
        actionLabel = null
    } else if (!status.setUp) {
        value = "Not connected"
        detail = "Tap Connect to find your Pavlok. After that Zappy checks the battery every 3 hours."
        actionLabel = "Connect"
    } else {
        actionLabel = "Check now"
        // The level and colour are shown only when the last check succeeded and produced a level.
        // Otherwise the failure branch shows any level kept from an earlier reading.
        if (status.lastCheckOk && level != null) {
            value = "$level%"
            tint = batteryColor(level)
            val last = formatTime(status.lastCheckAt)
            val next = formatTime(status.nextCheckAt)
            // When DaysLeft.text returns null, the " · " suffix is left off entirely.
            val daysText = DaysLeft.text(status.daysLeft)?.let { " · $it" } ?: ""
            detail = "Checked at $last · next check about $next$daysText"
        } else {
            value = if (level != null) "$level%" else "Not reached"
            val whenSuffix =
                if (status.lastCheckAt > 0) " (${formatTime(status.lastCheckAt)})" else ""
            val errSuffix = status.lastError?.let { ": $it" } ?: ""
            // The earlier reading's time is added only when both a level and its timestamp exist.
            val lastOk = if (level != null && status.lastReadingAt > 0)
                ". Last reading at ${formatTime(status.lastReadingAt)}"
            else ""
            detail = "Couldn't reach it at the last check$whenSuffix$errSuffix$lastOk"
        }
    }

    // Elapsed time is in whole minutes by integer division, so 119 seconds counts as 1. A
    // lastReadingAt of 0 maps to -1, meaning no reading. The value is computed during composition,
    // so it changes only when the tile recomposes.
    val minutesSinceReading =
        if (status.lastReadingAt > 0) (System.currentTimeMillis() - status.lastReadingAt) / 60000
        else -1L
    val minutesSinceReadingString = when {
        minutesSinceReading < 0L -> "No battery reading yet"
        minutesSinceReading < 2L -> "Battery read just now"
        else -> {
            // For example, 135 minutes gives "2 h 15 min" and 45 gives "45 min".
            val ago = if (minutesSinceReading < 60L) "$minutesSinceReading min"
            else "${minutesSinceReading / 60} h ${minutesSinceReading % 60} min"
            "Last battery reading $ago ago"
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 170.dp)
            .background(tint)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                value,
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                detail,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                minutesSinceReadingString,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
            if (actionLabel != null) {
                Button(
                    onClick = onCheck,
                    modifier = Modifier.padding(top = 6.dp),
                ) {
                    Text(actionLabel)
                }
            }
        }
    }
}

/**
 * The boundaries are inclusive: 10 is red, 25 is orange, 40 is yellow, and 41 or above is green.
 */
private fun batteryColor(level: Int): Color = when {
    level <= 10 -> Color(0xFFFF1744)
    level <= 25 -> Color(0xFFFF6D00)
    level <= 40 -> Color(0xFFFFD600)
    else -> Color(0xFF00C853)
}

@Composable
fun HomeScreen(vm: ZappyViewModel) {
    val status by vm.status.collectAsState()
    val history by vm.history.collectAsState()
    var currentTab by remember { mutableIntStateOf(0) }
    // Back from another tab returns to the first one
    BackHandler(enabled = currentTab != 0) { currentTab = 0 }
    val notifOk by vm.notifOk.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        // This banner appears only while notifOk is false. Tapping anywhere on it opens the
        // notification settings.
        if (!notifOk) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.openNotificationSettings() },
                color = Color(0xFFFFE08A),
                content = ComposableSingletons.HomeScreenKt.notificationsOffText,
            )
        }
        BatteryTile(status, onCheck = { vm.checkNow() })
        // The candidate banner is hidden during a check even when a candidate exists, so it
        // reappears once the check ends. A missing candidateName falls back to "Pavlok".
        if (status.candidate != null && !status.checking) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFE8E0FF),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        "Found another Pavlok (${status.candidateName ?: "Pavlok"}, ${status.candidate}). Yours didn't answer.",
                        color = Color(0xFF2A1B5C),
                    )
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Button(onClick = { vm.useCandidate() }, content = ComposableSingletons.HomeScreenKt.useThisOneLabel)
                        OutlinedButton(onClick = { vm.ignoreCandidate() }, content = ComposableSingletons.HomeScreenKt.ignoreLabel)
                    }
                }
            }
        }
        TabRow(selectedTabIndex = currentTab) {
            // Each label's position must match the branches of the when below: 0 is Graph, 1 is
            // Control and 2 is Settings.
            listOf("Graph", "Control", "Settings").forEachIndexed { index, label ->
                Tab(
                    selected = currentTab == index,
                    onClick = { currentTab = index },
                ) {
                    Text(label, modifier = Modifier.padding(8.dp))
                }
            }
        }
        // There is no else branch. currentTab is only ever set from the three tabs or reset to 0
        // by the back handler, so it stays within 0..2.
        when (currentTab) {
            0 -> BatteryGraphScreen(history, vm.alertThresholds)
            1 -> ControlScreen(vm)
            2 -> SettingsScreen(vm)
        }
    }
}
