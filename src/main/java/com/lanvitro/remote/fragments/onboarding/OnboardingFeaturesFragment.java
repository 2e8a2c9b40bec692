package com.lanvitro.remote.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.onboarding.OnboardingFeaturesActivity;
import com.lanvitro.remote.classes.onboarding.Onboarding;

public class OnboardingFeaturesFragment extends Fragment {

	/**
	 * Zero-based index; the counter shows it as `page + 1`.
	 */
	private int page;
	private Onboarding onboarding;

	public static OnboardingFeaturesFragment newInstance(int page, Onboarding features) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putParcelable("onboarding", features);
		OnboardingFeaturesFragment fragment = new OnboardingFeaturesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			page = getArguments().getInt("page");
			onboarding = getArguments().getParcelable("onboarding");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context context = getContext();
		// Returning null gives the fragment no view.
		if (context == null) return null;

		View rootView;
		if (onboarding != null) {
			if (onboarding.getType() == Onboarding.Type.app) {
				rootView = inflater.inflate(R.layout.fragment_onboarding_features_app, container, false);
			} else {
				// Any type other than `app` uses the device layout.
				rootView = inflater.inflate(R.layout.fragment_onboarding_features_device, container, false);
			}
		} else {
			return null;
		}

		TextView page_number = rootView.findViewById(R.id.page_number);
		TextView title = rootView.findViewById(R.id.title);
		TextView description = rootView.findViewById(R.id.description);
		ImageView feature_img = rootView.findViewById(R.id.img_feature);
		ImageView feature_icon = rootView.findViewById(R.id.icon_feature);

		// The total comes from the length of the activity's static `orderUsed`. For example, page
		// 0 with 4 entries passes 1 and 4 to the format string.
		page_number.setText(getString(R.string.onboarding_page_number, (page + 1), OnboardingFeaturesActivity.orderUsed.length));

		// An id of -1 means no resource, so the layout's own text or image is left unchanged.
		if (onboarding.getTitleId() != -1) {
			title.setText(getString(onboarding.getTitleId()));
		}
		if (onboarding.getDescriptionId() != -1) {
			// `getText` keeps any styling spans in the string resource, unlike `getString` used
			// for the title.
			description.setText(getText(onboarding.getDescriptionId()));
		}

		if (onboarding.getImageId() != -1) {
			feature_img.setImageDrawable(ContextCompat.getDrawable(context, onboarding.getImageId()));
		}
		if (onboarding.getIconId() != -1) {
			feature_icon.setImageDrawable(ContextCompat.getDrawable(context, onboarding.getIconId()));
		}

		return rootView;
	}
}
