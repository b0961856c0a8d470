/*
 * Timing constants: a 60-second battery poll interval, a 20-second scan timeout, and a log tag.
 */
package net.fenmeno.zappy.ble;

public final class PavlokBleManagerKt {
   static final long BATTERY_POLL_MS = 60000L;
   static final long SCAN_TIMEOUT_MS = 20000L;
   private static final String TAG = "PavlokBle";
}
