package com.ralletor.goodmorning.ui.theme;

import b1.U2_2;

import c2.o1_2;

import com.ralletor.goodmorning.R;

import f2.D_2;
import f2.l_2;
import f2.m_2;
import f2.s_2;
import f2.y_2;

import n2.x_2;

/**
 * Font families and app typography are built once in the static block and shared by every caller
 * of the getters.
 */
public final class TypeKt {
    private static final l_2 Pretendard;
    private static final l_2 Montserrat;

    private static final U2_2 AppTypography;

    static {
        D_2.a_2 weights = D_2.b;
        Pretendard = m_2.b(s_2.b(R.font.pretendard_light, weights.b(), 0, 0, 12, null), s_2.b(R.font.pretendard_regular, weights.d(), 0, 0, 12, null), s_2.b(R.font.pretendard_bold, weights.a(), 0, 0, 12, null));
        // Montserrat lists five fonts. The two italic files pass y_2.b.a() as the third argument,
        // where the upright files pass 0.
        Montserrat = m_2.b(s_2.b(R.font.montserrat_regular, weights.d(), 0, 0, 12, null), s_2.b(R.font.montserrat_medium, weights.c(), 0, 0, 12, null), s_2.b(R.font.montserrat_bold, weights.a(), 0, 0, 12, null), s_2.b(R.font.montserrat_italic, weights.d(), y_2.b.a(), 0, 8, null), s_2.b(R.font.montserrat_bolditalic, weights.a(), y_2.b.a(), 0, 8, null));
        D_2 regularWeight = weights.d();
        long fontSize = x_2.f(16);
        long lineHeight = x_2.f(24);
        // This is regular Pretendard with fontSize 16 and lineHeight 24. AppTypography below
        // reuses this same instance.
        o1_2 pretendardRegularStyle = new o1_2(0L, fontSize, regularWeight, null, null, Pretendard, null, x_2.d(0.5d), null, null, null, 0L, null, null, null, 0, 0, lineHeight, null, null, null, 0, 0, null, 16645977, null);

        // Styles are placed by position, and only the seventh, tenth and fifteenth arguments are
        // set. Shifting an argument gives a style another role.
        AppTypography = new U2_2(
            null,
            null,
            null,
            null,
            null,
            null,
            new o1_2(0L, x_2.f(22), weights.a(), null, null, Pretendard, null, x_2.f(0), null, null, null, 0L, null, null, null, 0, 0, x_2.f(28), null, null, null, 0, 0, null, 16645977, null),
            null,
            null,
            pretendardRegularStyle,
            null,
            null,
            null,
            null,
            new o1_2(0L, x_2.f(11), weights.c(), null, null, Montserrat, null, x_2.d(0.5d), null, null, null, 0L, null, null, null, 0, 0, x_2.f(16), null, null, null, 0, 0, null, 16645977, null),
            15807,
            null
        );
    }

    public static final U2_2 getAppTypography() {
        return AppTypography;
    }

    public static final l_2 getMontserrat() {
        return Montserrat;
    }

    public static final l_2 getPretendard() {
        return Pretendard;
    }
}
