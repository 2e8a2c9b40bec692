/*
 * Declares three modes, named as they stand: scheduleOn, scheduleOff and alwaysOn.
 */
package com.lanvitro.remote.classes;

public enum Mode {
    scheduleOn,
    scheduleOff,
    alwaysOn
}
