/*
 * Lists the Bluetooth runtime permissions to request and adds the notification permission on API
 * 33 and above. It also checks whether the Bluetooth permissions are granted.
 */
package net.fenmeno.zappy.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BlePermissions {
  /** Runtime BLE permissions (API 31+). */
  val bluetooth: Array<String> = arrayOf(
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
  )

  /** [bluetooth] plus POST_NOTIFICATIONS on API 33+. */
  val all: Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      bluetooth + Manifest.permission.POST_NOTIFICATIONS
    } else {
      bluetooth
    }

  /**
   * True only when every entry in bluetooth is granted; the notification permission is not
   * checked.
   */
  fun hasBluetooth(ctx: Context): Boolean = bluetooth.all {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
  }
}
