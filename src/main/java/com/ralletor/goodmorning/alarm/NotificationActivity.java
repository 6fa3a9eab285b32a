package com.ralletor.goodmorning.alarm;

/**
 * Defines no members.
 */
public final class NotificationActivity {
}
