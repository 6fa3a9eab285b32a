package com.ralletor.goodmorning.alarm;

/**
 * Holds only a constant; this class defines no other members.
 */
public final class NotificationActivity {
    public static final int $stable = 0;
}
