/*
 * Lists the heating commands: apply, cancel or undo for boost and for hold, and cancel for the
 * timer.
 */
package com.lanvitro.remote.classes.heating;

public enum HeatingAction {
    boostApply,
    boostCancel,
    boostUndo,
    holdApply,
    holdCancel,
    holdUndo,
    timerCancel
}
