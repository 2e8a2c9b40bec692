/*
 * Holds the latest schedule edit in LiveData. editSchedule and deleteSegment each replace it with
 * a new ScheduleEdit through setValue, which must run on the main thread. Observers of
 * getEditedSchedule receive each edit.
 */
package com.lanvitro.remote.utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lanvitro.remote.classes.ScheduleEdit;

/**
 * ViewModel to update the schedule. Observers can subscribe to changes made to the
 * schedule
 */
public class ScheduleEditViewModel extends ViewModel {
    private final MutableLiveData<ScheduleEdit> scheduleDataEdit = new MutableLiveData<>();

    public void editSchedule(int[] weekdays, int time, ScheduleEdit.Type editType) {
        scheduleDataEdit.setValue(new ScheduleEdit(weekdays, time, editType));
    }

    public void deleteSegment(int position, int weekday, ScheduleEdit.Type editType) {
        scheduleDataEdit.setValue(new ScheduleEdit(position, weekday, editType));
    }

    /**
     * Exposed read-only as LiveData, so only this ViewModel can publish edits.
     */
    public LiveData<ScheduleEdit> getEditedSchedule() {
        return scheduleDataEdit;
    }
}
