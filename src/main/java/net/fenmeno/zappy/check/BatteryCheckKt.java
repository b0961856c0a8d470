/*
 * Constants for the periodic battery check, its notifications and preferences. alertText turns a
 * crossed alert level and a battery percent into a notification priority paired with a message.
 */
package net.fenmeno.zappy.check;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class BatteryCheckKt {
   private static final List<Integer> ALERT_LEVELS;
   private static final String CHANNEL = "zappy_battery";
   public static final long CHECK_EVERY_HOURS = 3L;
   static final int NOTIF_BATTERY = 2;
   static final int NOTIF_UNREACHABLE = 3;
   public static final String PREFS = "zappy.alerts";
   private static final String TAG = "ZappyCheck";
   private static final String WORK_NAME = "zappy-battery-every-3h";

   static {
      // Alert thresholds in percent, listed from higher to lower.
      ALERT_LEVELS = CollectionsKt.listOf(new Integer[]{25, 10});
   }

   // Returns the notification priority paired with the message for the crossed alert level.
   static final Pair<Integer, String> alertText(int alertLevel, int percent) {
      // Only level 10 gets priority 5 and the urgent text. Any other level gets priority 4 and the
      // "below 25%" text. For example, alertText(10, 8) yields priority 5 with "Pavlok battery at
      // 8%: charge it now."
      if (alertLevel == 10) {
         return new Pair(5, "Pavlok battery at " + percent + "%: charge it now.");
      }
      return new Pair(4, "Pavlok battery at " + percent + "% (below 25%). Charge it soon.");
   }

   public static final List<Integer> getALERT_LEVELS() {
      return ALERT_LEVELS;
   }
}
