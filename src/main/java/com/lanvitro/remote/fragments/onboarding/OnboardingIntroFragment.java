package com.lanvitro.remote.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanvitro.remote.R;

/**
 * One intro page. OnboardingIntroActivity has a single page, whose image and texts are in the
 * layout.
 */
public class OnboardingIntroFragment extends Fragment {

	/**
	 * The page number goes into the arguments bundle so it survives when the system recreates the
	 * fragment through its no-arg constructor.
	 */
	public static OnboardingIntroFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		OnboardingIntroFragment fragment = new OnboardingIntroFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// false here, because the container attaches the view itself.
		return inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
	}
}
