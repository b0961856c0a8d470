/*
 * Identifiers for the status notification: its repost action string, its channel id, and the
 * notification id 1.
 */
package net.fenmeno.zappy.check;

public final class StatusNotificationKt {
   public static final String ACTION_REPOST = "net.fenmeno.zappy.REPOST_STATUS";
   static final String STATUS_CHANNEL = "zappy_status_v2";
   static final int STATUS_ID = 1;
}
