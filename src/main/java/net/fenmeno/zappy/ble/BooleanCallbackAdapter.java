package net.fenmeno.zappy.ble;

import kotlin.jvm.functions.Function1;

public final class BooleanCallbackAdapter implements Function1 {
   public final Object invoke(Object value) {
      // Forwards the Boolean to PavlokBleManager.onCommandComplete.
      return PavlokBleManager.onCommandComplete((Boolean)value);
   }
}
