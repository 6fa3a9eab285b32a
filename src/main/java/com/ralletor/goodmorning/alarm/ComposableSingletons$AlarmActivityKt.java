/*
 * Builds one shared wrapper when the class loads, using l_2.c with key 181833984, a false flag and
 * the lambda singleton. The getter returns that same instance on every call.
 */
package com.ralletor.goodmorning.alarm;

import kotlin.jvm.functions.Function2;

import m1.l_2;

public final class ComposableSingletons$AlarmActivityKt {
   public static final ComposableSingletons$AlarmActivityKt INSTANCE = new ComposableSingletons$AlarmActivityKt();
   private static Function2 lambda$181833984 = l_2.c(181833984, false, ComposableSingletons$AlarmActivityKt$lambda$181833984$1.INSTANCE);

   public final Function2 getLambda$181833984$app_prodRelease() {
      return lambda$181833984;
   }
}
