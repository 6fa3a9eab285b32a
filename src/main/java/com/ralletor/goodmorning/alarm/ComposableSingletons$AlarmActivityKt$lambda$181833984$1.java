/*
 * Holds a composable lambda as one shared instance. When composition is not skipped, it opens a
 * node, writes a fixed modifier, measure policy, local map and key hash into it, and passes a
 * fixed message string to A2_2.o inside it. The composer calls come in pairs: l opens the node and
 * j closes it, while n replaces all of that on the skip path.
 */
package com.ralletor.goodmorning.alarm;

import A1.t0_2;

import I0.j_2;

import Je.H_2;

import N0.H0_2;
import N0.h_2;
import N0.n_2;

import Q1.N_2;

import S1.g_2;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.c_2;

import b1.A2_2;

import e1.C_2;
import e1.O_2;
import e1.m_2;
import e1.r_2;
import e1.w2_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import t1.e_2;

final class ComposableSingletons$AlarmActivityKt$lambda$181833984$1 implements Function2 {
   public static final ComposableSingletons$AlarmActivityKt$lambda$181833984$1 INSTANCE = new ComposableSingletons$AlarmActivityKt$lambda$181833984$1();

   ComposableSingletons$AlarmActivityKt$lambda$181833984$1() {
   }

   @Override
   public Object invoke(Object composer, Object changed) {
      // The Function2 bridge casts the composer, unboxes the Number flags, and returns H_2.a.
      this.invoke((r_2) composer, ((Number) changed).intValue());
      return H_2.a;
   }

   public final void invoke(r_2 composer, int changed) {
      // Work is skipped only when changed & 3 equals 2 and composer.b() is true. For example,
      // changed 6 gives 2 and depends on composer.b(), while changed 1 gives 1 and always builds.
      if((changed & 3) != 2 || !composer.b()) {
         // The trace start using this lambda's key runs only when C_2.j() holds, and the matching
         // C_2.m() at the end uses the same check.
         if(C_2.j()) {
            C_2.n(181833984, changed, -1, "com.ralletor.goodmorning.alarm.ComposableSingletons$AlarmActivityKt.lambda$181833984.<anonymous> (AlarmActivity.kt:265)");
         }

         t0_2.a_2 colorCompanion = t0_2.b;
         Modifier boxModifier = j_2.d(H0_2.e(Modifier.a_5, 0.0F, 1, null), colorCompanion.a(), null, 2, null);
         N_2 measurePolicy = h_2.i(e_2.a.e(), false);
         int compositeKeyHash = Long.hashCode(m_2.b(composer, 0));
         O_2 localMap = composer.f();
         Modifier materializedModifier = c_2.e(composer, boxModifier);
         g_2.a_2 nodeFactory = g_2.x8;
         Function0 nodeConstructor = nodeFactory.b();
         if(composer.A() == null) {
            m_2.c();
         }

         composer.l();
         // composer.y() decides between creating the node through nodeConstructor and calling
         // composer.h().
         if(composer.y()) {
            composer.R(nodeConstructor);
         } else {
            composer.h();
         }

         // The updater writes each value using its matching nodeFactory entry.
         r_2 updater = w2_2.b(composer);
         w2_2.f(updater, measurePolicy, nodeFactory.d());
         w2_2.f(updater, localMap, nodeFactory.f());
         w2_2.c(updater, compositeKeyHash, nodeFactory.c());
         w2_2.d(updater, nodeFactory.a());
         w2_2.f(updater, materializedModifier, nodeFactory.e());
         n_2 boxScope = n_2.a;
         String message = "\uc54c\ub78c \uc815\ubcf4\ub97c \ubd88\ub7ec\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4";
         A2_2.o(message, null, colorCompanion.f(), null, n2.x_2.f(18), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24966, 0, 262122);
         // Closes what composer.l() opened.
         composer.j();
         if(C_2.j()) {
            C_2.m();
         }

      } else {
         composer.n();
      }
   }
}
