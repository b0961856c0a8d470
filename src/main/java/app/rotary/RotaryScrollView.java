package app.rotary;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.input.rotary.RotaryInputModifierNode;

import kotlin.jvm.functions.Function1;

/**
 * The listeners start out null, so callers must check before invoking them.
 */
public final class RotaryScrollView extends Modifier.Node implements RotaryInputModifierNode {

   public Function1 scrollStartListener;
   public Function1 scrollStopListener;

   public boolean onRotaryScrollEvent(androidx.compose.ui.input.rotary.RotaryScrollEvent event) {
      return this.scrollStartListener != null && (Boolean) this.scrollStartListener.invoke(event);
   }

   public boolean onPreRotaryScrollEvent(androidx.compose.ui.input.rotary.RotaryScrollEvent event) {
      return this.scrollStopListener != null && (Boolean) this.scrollStopListener.invoke(event);
   }
}
