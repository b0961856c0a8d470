/*
 * Adapts a Boolean callback to PavlokBleManager.onCommandComplete and always returns Unit.
 */
package net.fenmeno.zappy.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanCallbackAdapter implements Function1<Boolean, Unit> {
   public final Unit invoke(Boolean value) {
      PavlokBleManager.onCommandComplete(value);
      return Unit.INSTANCE;
   }
}
