/*
 * Describes one edit or delete for a selected day, carrying either a timers array or a segment.
 * The array constructor sets segment to 0, and the segment constructor sets timers to null, so
 * readers must know which one applies.
 */
package com.lanvitro.remote.classes;

public class ScheduleEdit {

    public enum Type {
        edit,
        delete
    }

    private final int[] timers;
    private final int segment;
    private final int selectedDay;
    private final Type type;

    public ScheduleEdit(int[] timers, int selectedDay, Type type) {
        this.timers = timers;
        this.segment = 0;
        this.selectedDay = selectedDay;
        this.type = type;
    }

    public ScheduleEdit(int segment, int selectedDay, Type type) {
        this.timers = null;
        this.segment = segment;
        this.selectedDay = selectedDay;
        this.type = type;
    }

    public int[] getTimers() {
        return timers;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public int getSegment() {
        return segment;
    }

    public Type getType() {
        return type;
    }
}
