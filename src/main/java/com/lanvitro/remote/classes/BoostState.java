/*
 * Declares four boost states: initial, setting, boosting and disabled.
 */
package com.lanvitro.remote.classes;

public enum BoostState {
    initial,
    setting,
    boosting,
    disabled
}
