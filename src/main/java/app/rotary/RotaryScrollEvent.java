/*
 * An immutable value describing one rotary scroll: vertical and horizontal pixel deltas, the
 * source device id and an uptime timestamp in milliseconds. equals compares all four fields.
 * hashCode folds them with a multiplier of 31 in a fixed order. toString prints them in that same
 * order.
 */
package app.rotary;

public final class RotaryScrollEvent {

   public final float verticalScrollPixels;
   public final float horizontalScrollPixels;
   public final long uptimeMillis;
   public final int deviceId;

   public RotaryScrollEvent(float verticalScrollPixels, float horizontalScrollPixels, int deviceId, long uptimeMillis) {
      this.verticalScrollPixels = verticalScrollPixels;
      this.horizontalScrollPixels = horizontalScrollPixels;
      this.uptimeMillis = uptimeMillis;
      this.deviceId = deviceId;
   }

   public final boolean equals(Object other) {
      if (other instanceof RotaryScrollEvent) {
         RotaryScrollEvent event = (RotaryScrollEvent)other;
         // Floats are compared with ==, so 0.0 and -0.0 count as equal. The hash normalises them
         // to match.
         return event.verticalScrollPixels == this.verticalScrollPixels
               && event.horizontalScrollPixels == this.horizontalScrollPixels
               && event.uptimeMillis == this.uptimeMillis
               && event.deviceId == this.deviceId;
      }
      return false;
   }

   public final int hashCode() {
      // Adding 0.0f turns -0.0 into 0.0, which equals treats as the same value.
      int hash = Float.hashCode(this.verticalScrollPixels + 0.0f) * 31;
      int combined = (hash + Float.hashCode(this.horizontalScrollPixels + 0.0f)) * 31;
      // With field hashes a (vertical), b (horizontal), c (uptime) and d (deviceId), the result is
      // ((a*31 + b)*31 + c)*31 + d. For example, if all four are 1, it gives 31776.
      return Integer.hashCode(this.deviceId) + (combined + Long.hashCode(this.uptimeMillis)) * 31;
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("RotaryScrollEvent(verticalScrollPixels=");
      builder.append(this.verticalScrollPixels);
      builder.append(",horizontalScrollPixels=");
      builder.append(this.horizontalScrollPixels);
      builder.append(",uptimeMillis=");
      builder.append(this.uptimeMillis);
      builder.append(",deviceId=");
      return builder.append(this.deviceId).append(')').toString();
   }
}
