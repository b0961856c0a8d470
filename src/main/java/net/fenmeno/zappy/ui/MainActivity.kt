/*
 * Shows the app's single Compose screen and asks for runtime permissions before it. On creation,
 * one request for BlePermissions.all is launched when Bluetooth access is missing or, on Android
 * 13 and later, notification posting isn't granted. The request callback and every resume both ask
 * the shared ZappyViewModel to refresh notification state, so grants made in the dialog or in
 * system settings reach the UI.
 */
package net.fenmeno.zappy.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import net.fenmeno.zappy.ble.BlePermissions
import net.fenmeno.zappy.ui.screens.HomeScreen
import net.fenmeno.zappy.ui.theme.ZappyTheme

class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps this instance across configuration changes, and HomeScreen is handed the
     * same one.
     */
    private val vm: ZappyViewModel by viewModels()

    /**
     * The launcher must be registered before the activity starts, hence a field initializer; the
     * grant results are ignored.
     */
    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Permissions resolved → let the VM re-check notifications.
        vm.refreshNotifications()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bluetooth and notification permissions are requested together when either
        // is missing; notifications are re-checked again in onResume.
        val notifMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        if (!BlePermissions.hasBluetooth(this) || notifMissing) askPermissions.launch(BlePermissions.all)

        setContent {
            ZappyTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) { HomeScreen(vm) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Notification permission may have changed while the app was in the background.
        vm.refreshNotifications()
    }
}
