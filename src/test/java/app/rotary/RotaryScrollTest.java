/*
 * Tests the app's RotaryScrollEvent as a value class, checked against Compose's event of the same
 * name. It also tests how RotaryScrollView forwards events to its two listener fields.
 */
package app.rotary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RotaryScrollTest {

   @Test
   public void eventHasValueSemantics() {
      RotaryScrollEvent event = new RotaryScrollEvent(1.5f, 0.0f, 7, 100L);
      // Equality treats 0.0 and -0.0 as equal and compares deviceId; a NaN scroll makes an event
      // unequal to itself, as primitive float comparison does.
      assertEquals(event, new RotaryScrollEvent(1.5f, -0.0f, 7, 100L));
      assertNotEquals(event, new RotaryScrollEvent(1.5f, 0.0f, 8, 100L));
      RotaryScrollEvent nan = new RotaryScrollEvent(Float.NaN, 0.0f, 7, 100L);
      assertFalse(nan.equals(nan));
      // Same hash and text as Compose's own event with these values.
      Object compose = new androidx.compose.ui.input.rotary.RotaryScrollEvent(1.5f, 0.0f, 100L, 7);
      // Compose's constructor takes uptimeMillis before deviceId, the reverse of this class, yet
      // the hashes match.
      assertEquals(compose.hashCode(), event.hashCode());
      assertEquals("RotaryScrollEvent(verticalScrollPixels=1.5,horizontalScrollPixels=0.0,uptimeMillis=100,deviceId=7)",
            event.toString());
   }

   @Test
   public void viewForwardsToItsListeners() {
      RotaryScrollView view = new RotaryScrollView();
      androidx.compose.ui.input.rotary.RotaryScrollEvent event =
            new androidx.compose.ui.input.rotary.RotaryScrollEvent(1f, 0f, 5L, 1);
      // With no listener set, both calls report the event as not consumed. Once listeners are set,
      // both return true and each listener receives its own call, in order.
      assertFalse(view.onRotaryScrollEvent(event));
      assertFalse(view.onPreRotaryScrollEvent(event));
      List<Object> seen = new ArrayList<>();
      view.eventListener = e -> seen.add(e);
      view.preEventListener = e -> seen.add("pre");
      assertTrue(view.onRotaryScrollEvent(event));
      assertTrue(view.onPreRotaryScrollEvent(event));
      assertEquals(List.of(event, "pre"), seen);
   }
}
