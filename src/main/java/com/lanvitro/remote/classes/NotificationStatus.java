/*
 * Declares three notification states: received, opened and dismissed.
 */
package com.lanvitro.remote.classes;

public enum NotificationStatus {
    received,
    opened,
    dismissed
}
