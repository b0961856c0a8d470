/*
 * Holds only a private log tag constant.
 */
package net.fenmeno.zappy.ble;

public final class PavlokGattCallbackKt {
   private static final String TAG = "PavlokGatt";
}
