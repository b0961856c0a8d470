package app.rotary;

import V.n_2;

import kotlin.jvm.functions.Function1;

import r0.h_2;

/**
 * The listeners start out null, so callers must check before invoking them.
 */
public final class RotaryScrollView extends n_2 implements h_2 {

   public Function1 scrollStartListener;
   public Function1 scrollStopListener;
}
