/*
 * Hosts a `ScheduleView` dial for a single day and reacts to its callbacks for touching a time,
 * editing, and offering a delete. The host must call `initSchedule` before the view is created,
 * because `onCreateView` draws `scheduleArray` and labels `selectedDay` from it. Edits and
 * deletions are sent both to the activity-scoped `ScheduleEditViewModel` and to the local
 * `ScheduleData` copy, and the canvas is redrawn from that copy. A `touch` flag decides whether
 * the time readout is visible, and changes to it are animated through `TransitionManager`.
 */
package com.lanvitro.remote.fragments.schedule;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.ScheduleData;
import com.lanvitro.remote.classes.ScheduleEdit;
import com.lanvitro.remote.utils.ScheduleEditViewModel;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.views.schedule.ScheduleView;

public class ScheduleCanvasFragment extends Fragment implements ScheduleView.OnClockStateChange, ScheduleView.OnDialEdit, ScheduleView.OnShowDelete {

	private static final String TAG = ScheduleCanvasFragment.class.getSimpleName();
	private Context context;
	private LinearLayoutCompat transitionContainer;
	ScheduleView scheduleCanvas;
	private Button btnDelete;
	/**
	 * Six zeros until `initSchedule` or `reInitSchedule` replace it with the selected day's array.
	 */
	private int[] scheduleArray = new int[6];
	private TextView displayTime;
	public TextView displayDay;
	private String selectedDayText;
	/**
	 * `deleteSegment` is set by `showDelete` and read when the delete button is clicked.
	 */
	private int selectedDay, deleteSegment;
	/**
	 * True while the time readout is visible. Set on the first dial touch, cleared by
	 * `resetSchedule` and `hideDisplayText`.
	 */
	private boolean touch = false;
	/**
	 * Must be set by `initSchedule` before `dialEdit`, `setCopiedSchedule` or a delete click,
	 * since all three write into it.
	 */
	private ScheduleData scheduleDataNew;
	private ScheduleEditViewModel model;
	private AutoTransition autoTransition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_schedule_canvas, container, false);
		context = view.getContext();

		scheduleCanvas = view.findViewById(R.id.schedule_canvas);
		displayTime = view.findViewById(R.id.display_time);
		displayDay = view.findViewById(R.id.display_day);
		btnDelete = view.findViewById(R.id.btn_delete);
		transitionContainer = view.findViewById(R.id.transition_container);

		if (getActivity() != null) {
			// Scoping to the activity makes every fragment of the same activity share one
			// `ScheduleEditViewModel` instance.
			model = new ViewModelProvider(getActivity()).get(ScheduleEditViewModel.class);
		}

		initScheduleCanvas();
		setupDeleteButtonListener();

		//transitions
		autoTransition = new AutoTransition();
		autoTransition.setDuration(300);
		autoTransition.setInterpolator(new OvershootInterpolator());

		return view;
	}

	/**
	 * Has no effect when the schedule is null, leaving the previous day and data in place.
	 */
	void initSchedule(ScheduleData scheduleData, int dayIndex) {
		if (scheduleData.getSchedule() != null) {
			this.scheduleDataNew = scheduleData;
			this.selectedDay = dayIndex;
			scheduleArray = scheduleData.getScheduleDayArray(dayIndex);
		}
	}

	/**
	 * Always refreshes the stored array, but redraws the canvas only for a deletion. Otherwise the
	 * new array is used on the next reset.
	 */
	void reInitSchedule(ScheduleData scheduleData, boolean forDeletion) {
		scheduleArray = scheduleData.getScheduleDayArray(selectedDay);
		if (scheduleCanvas != null && forDeletion) {
			scheduleCanvas.setInfo(scheduleArray);
		}
	}

	public void initScheduleCanvas() {
		scheduleCanvas.setOnClockStateChangeListener(this);
		scheduleCanvas.setOnDialEditListener(this);
		scheduleCanvas.setOnShowDeleteListener(this);

		if (scheduleCanvas != null) {
			scheduleCanvas.setInfo(scheduleArray);

			// The day label is saved so `resetSchedule` and `hideDisplayText` can restore it after
			// start/end text replaces it.
			selectedDayText = Utils.getCurrentDayString(selectedDay);
			displayDay.setText(selectedDayText);

			updateDisplayText();
		}
	}

	/**
	 * Draws the copied timers, then stores the canvas's timers for the selected day and marks the
	 * canvas as being edited.
	 */
	void setCopiedSchedule(int[] timers) {
		scheduleCanvas.setInfo(timers);

		// update data
		scheduleDataNew.setScheduleByDay(selectedDay, scheduleCanvas.getTimers());

		// enable edit mode
		scheduleCanvas.editMode = true;
	}

	/**
	 * Throws away the dial's current state and redraws `scheduleArray`. The readout is hidden only
	 * if it was showing.
	 */
	void resetSchedule() {
		if (scheduleCanvas != null) {
			scheduleCanvas.exitEditMode();
			scheduleCanvas.setInfo(scheduleArray);
			btnDelete.setVisibility(View.GONE);
			displayDay.setText(selectedDayText);
			if (touch) {
				touch = false;
				updateDisplayText();
			}
		}
	}

	void resetNewSchedule(int[] newSchedule) {
		scheduleArray = newSchedule;
		resetSchedule();
	}

	@Override
	public void clockStateChange(View view, boolean isDial, boolean isStart, int time) {
		btnDelete.setVisibility(View.GONE);

		if (isStart) {
			displayDay.setText(R.string.schedule_start);
		} else {
			displayDay.setText(R.string.schedule_end);
		}

		// Time counts quarter hours. For example, 38 gives 9 hours and (38 % 4) * 15 = 30 minutes,
		// shown as "09:30". 40 gives "10:00", and only zero minutes needs padding.
		int hours = time / 4;
		int minutes = (time % 4) * 15;

		String minuteText = minutes + "";
		String timeText = ((hours <= 9) ? "0" : "") + hours;

		timeText += ":";
		if (minutes == 0) {
			minuteText = "00";
		}
		timeText += minuteText;

		displayTime.setText(timeText);

		// The first callback of a gesture reveals the readout with a transition.
		if (!touch) {
			touch = true;
			updateDisplayText();
		}

		// `fingerDown` makes sure the gesture is logged only once; `dialEdit` clears it when no
		// dial is selected.
		if (!scheduleCanvas.fingerDown) {
			scheduleCanvas.fingerDown = true;
			Utils.log(context, Log.DEBUG, TAG, "1201/" + displayDay.getText().toString() + " " + timeText);
		}
	}

	@Override
	public void dialEdit(View view, int[] editedArray) {
		// The edit is recorded in the shared model and copied into the local data, so both stay in
		// step.
		model.editSchedule(editedArray, selectedDay, ScheduleEdit.Type.edit);
		scheduleDataNew.setScheduleByDay(selectedDay, editedArray);

		// A `dialSelected` of -1 is taken as the end of the gesture, so the final time is logged
		// and the log guard is re-armed.
		if (scheduleCanvas.dialSelected == -1) {
			scheduleCanvas.fingerDown = false;
			Utils.log(context, Log.DEBUG, TAG, "1202/" + displayDay.getText().toString() + " " + displayTime.getText().toString());
		}
	}

	@Override
	public void showDelete(View parentView, int clockIndex, int x, int y) {
		//set index of range to be deleted
		deleteSegment = clockIndex;
		//set position of btnDelete
		btnDelete.setX(x - (getResources().getDimension(R.dimen.btn_delete_size) / 2) + scheduleCanvas.getX());
		btnDelete.setY(y - (getResources().getDimension(R.dimen.btn_delete_size) / 2) + scheduleCanvas.getY());
		//show delete button
		btnDelete.setVisibility(View.VISIBLE);
	}

	private void setupDeleteButtonListener() {
		btnDelete.setVisibility(View.GONE);
		btnDelete.setOnClickListener(view -> {
			// The model is updated first, then the local copy, and the canvas is redrawn from the
			// local copy.
			model.deleteSegment(deleteSegment, selectedDay, ScheduleEdit.Type.delete);
			scheduleDataNew.deleteRange(selectedDay, deleteSegment);

			//redraw canvas
			scheduleCanvas.setInfo(scheduleDataNew.getScheduleDayArray(selectedDay));
			scheduleCanvas.postInvalidate();

			//hide delete button
			btnDelete.setVisibility(View.GONE);

			// Restores the day label and hides the time, since the touched range no longer exists.
			hideDisplayText();
		});
	}

	private void updateDisplayText() {
		// Animates the readout appearing or disappearing within `transitionContainer`.
		TransitionManager.beginDelayedTransition(transitionContainer, autoTransition);
		if (touch) {
			displayTime.setVisibility(View.VISIBLE);
		} else {
			displayTime.setVisibility(View.GONE);
		}
	}

	public void hideDisplayText() {
		TransitionManager.beginDelayedTransition(transitionContainer, autoTransition);
		displayDay.setText(selectedDayText);
		displayTime.setVisibility(View.GONE);
		touch = false;
	}
}
