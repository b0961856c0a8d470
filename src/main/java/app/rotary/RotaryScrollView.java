/*
 * A Compose modifier node that receives rotary scroll events and hands them to optional callbacks,
 * one for the pre-pass and one for the main pass. A callback's Boolean result reports whether the
 * event was consumed. When no callback is set, the event is left unconsumed.
 */
package app.rotary;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.input.rotary.RotaryInputModifierNode;

import kotlin.jvm.functions.Function1;

public final class RotaryScrollView extends Modifier.Node implements RotaryInputModifierNode {

   public Function1 eventListener;
   public Function1 preEventListener;

   public boolean onRotaryScrollEvent(androidx.compose.ui.input.rotary.RotaryScrollEvent event) {
      return this.eventListener != null && (Boolean) this.eventListener.invoke(event);
   }

   public boolean onPreRotaryScrollEvent(androidx.compose.ui.input.rotary.RotaryScrollEvent event) {
      return this.preEventListener != null && (Boolean) this.preEventListener.invoke(event);
   }
}
