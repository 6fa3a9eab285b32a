package com.ralletor.goodmorning.ui.theme;

import A1.v0_2;

/**
 * Theme colors held as long values, each computed once when the class loads; the getters below
 * only return these stored fields.
 */
public final class ColorKt {
    /**
     * XmlWhite, XmlPrimary and Navy05 pass the same argument, so editing one alone makes them
     * differ.
     */
    private static final long XmlWhite = v0_2.d(4282072394L);
    /**
     * XmlBackground and Gray01 share an argument, and so do XmlPrimaryDark, WidgetBackground and
     * White01.
     */
    private static final long XmlBackground = v0_2.d(4294638330L);
    private static final long XmlPrimary = v0_2.d(4282072394L);
    private static final long XmlPrimaryDark = v0_2.d(4294967295L);
    private static final long XmlBlack = v0_2.d(4278190080L);
    private static final long XmlDesc = v0_2.d(4291809236L);

    /**
     * These go through v0_2.b with int arguments, unlike the long arguments to v0_2.d. An int
     * cannot exceed 2147483647, so the larger values used with v0_2.d do not fit here.
     */
    private static final long RoutineBackground0 = v0_2.b(16119285);
    private static final long RoutineBackground25 = v0_2.b(636876277);
    private static final long RoutineBackground50 = v0_2.b(1358296565);
    private static final long RoutineBackground75 = v0_2.b(1979053557);
    private static final long RoutineBackground = v0_2.d(4294111986L);

    /**
     * The pressed variants follow the same layout from their own base value, and only the final
     * one uses v0_2.d with a long.
     */
    private static final long RoutineBackgroundPressed0 = v0_2.b(16448250);
    private static final long RoutineBackgroundPressed25 = v0_2.b(553319162);
    private static final long RoutineBackgroundPressed50 = v0_2.b(1090190074);
    private static final long RoutineBackgroundPressed75 = v0_2.b(1627060986);
    private static final long RoutineBackgroundPressed = v0_2.d(2163931898L);

    private static final long WidgetBackground = v0_2.d(4294967295L);
    private static final long LightBlue50 = v0_2.d(4292998654L);
    private static final long LightBlue200 = v0_2.d(4286698746L);
    private static final long LightBlue600 = v0_2.d(4278426597L);
    private static final long LightBlue900 = v0_2.d(4278278043L);

    private static final long White01 = v0_2.d(4294967295L);
    private static final long Gray01 = v0_2.d(4294638330L);
    private static final long Gray03 = v0_2.d(4281742906L);
    private static final long Gray04 = v0_2.d(4291940817L);

    private static final long Navy01 = v0_2.d(4284506470L);
    private static final long Navy02 = v0_2.d(4287072657L);
    private static final long Navy03 = v0_2.d(4290624957L);
    private static final long Navy04 = v0_2.d(4286085504L);
    private static final long Navy05 = v0_2.d(4282072394L);

    /**
     * BrandCC, Yellow06 and Yellow03 each use a value that appears nowhere else in this class.
     */
    private static final long BrandCC = v0_2.d(4294565888L);
    private static final long Yellow06 = v0_2.d(4294758912L);
    private static final long Yellow03 = v0_2.d(4294963890L);

    private static final long TransparentBackground = v0_2.b(0);

    /**
     * Getters are static and return the field as is, so every call yields the same long.
     */
    public static final long getXmlWhite() {
        return XmlWhite;
    }

    public static final long getXmlBackground() {
        return XmlBackground;
    }

    public static final long getXmlPrimary() {
        return XmlPrimary;
    }

    public static final long getXmlPrimaryDark() {
        return XmlPrimaryDark;
    }

    public static final long getXmlBlack() {
        return XmlBlack;
    }

    public static final long getXmlDesc() {
        return XmlDesc;
    }

    public static final long getRoutineBackground0() {
        return RoutineBackground0;
    }

    public static final long getRoutineBackground25() {
        return RoutineBackground25;
    }

    public static final long getRoutineBackground50() {
        return RoutineBackground50;
    }

    public static final long getRoutineBackground75() {
        return RoutineBackground75;
    }

    public static final long getRoutineBackground() {
        return RoutineBackground;
    }

    public static final long getRoutineBackgroundPressed0() {
        return RoutineBackgroundPressed0;
    }

    public static final long getRoutineBackgroundPressed25() {
        return RoutineBackgroundPressed25;
    }

    public static final long getRoutineBackgroundPressed50() {
        return RoutineBackgroundPressed50;
    }

    public static final long getRoutineBackgroundPressed75() {
        return RoutineBackgroundPressed75;
    }

    public static final long getRoutineBackgroundPressed() {
        return RoutineBackgroundPressed;
    }

    public static final long getWidgetBackground() {
        return WidgetBackground;
    }

    public static final long getLightBlue50() {
        return LightBlue50;
    }

    public static final long getLightBlue200() {
        return LightBlue200;
    }

    public static final long getLightBlue600() {
        return LightBlue600;
    }

    public static final long getLightBlue900() {
        return LightBlue900;
    }

    public static final long getWhite01() {
        return White01;
    }

    public static final long getGray01() {
        return Gray01;
    }

    public static final long getGray03() {
        return Gray03;
    }

    public static final long getGray04() {
        return Gray04;
    }

    public static final long getNavy01() {
        return Navy01;
    }

    public static final long getNavy02() {
        return Navy02;
    }

    public static final long getNavy03() {
        return Navy03;
    }

    public static final long getNavy04() {
        return Navy04;
    }

    public static final long getNavy05() {
        return Navy05;
    }

    public static final long getBrandCC() {
        return BrandCC;
    }

    public static final long getYellow06() {
        return Yellow06;
    }

    public static final long getYellow03() {
        return Yellow03;
    }

    public static final long getTransparentBackground() {
        return TransparentBackground;
    }
}
