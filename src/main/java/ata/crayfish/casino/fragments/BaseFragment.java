/*
 * Base fragment that tracks a "showing" state separate from the lifecycle and loads each
 * fragment's content once, after login. `onResume`, `onPause`, `setShown` and `setHidden` toggle
 * `showing` via `onShow`/`onHide`. `showOnResume` survives recreation through saved state.
 * `loadView` runs on first show or when the enter animation ends, and defers `onLoadView` through
 * `core.runAfterLogin`. `core` and `fm` are static and shared by every instance, reassigned on
 * each construction and attach.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.crayfish.casino.CasinoApplication;

public abstract class BaseFragment extends Fragment implements FragmentShowingInterface {
	boolean showing = false;
	/**
	 * False only after `setHidden`; it stops `onResume` from re-showing the fragment.
	 */
	boolean showOnResume;
	protected static CasinoApplication core;
	/**
	 * Taken from whichever fragment attached last, so all subclasses use that activity's manager.
	 */
	protected static FragmentManager fm;

	/**
	 * One-shot guard that is not saved, so a recreated fragment loads its view again.
	 */
	boolean loaded = false;

	public BaseFragment() {
		super();

		core = CasinoApplication.sharedApplication;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		fm = getActivity().getSupportFragmentManager();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("BASE_FRAGMENT_showOnResume", showOnResume);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null){
			// Defaults to true when the key is missing, matching a fresh fragment.
			showOnResume = savedInstanceState.getBoolean("BASE_FRAGMENT_showOnResume", true);
		} else {
			showOnResume = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!showing && showOnResume){
			this.onShow();
		}
		resumePoll();
	}

	@Override
	public void onPause() {
		// Hiding runs before `super.onPause`, while the view still exists for `hideKeyboard`.
		if (showing) {
			this.onHide();
		}
		super.onPause();
		pausePoll();
	}
	/**
	 * When called while not resumed, it only sets the flag, and the next `onResume` does the
	 * showing.
	 */
	public final void setShown(){
		if (!showing){
			showOnResume = true;
			if (isResumed()){
				onShow();
			}
		}
	}

	public final void setHidden(){
		if (showing){
			showOnResume = false;
			onHide();
		}
	}
	public final boolean isShowing(){
		return showing;
	}

	protected void onShow(){
		showing = true;
		loadView();
	}

	protected void onHide(){
		hideKeyboard();
		showing = false;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
		// With no animation, content loads at once; otherwise loading waits for the animation's
		// end callback.
		if (nextAnim == 0){
			loadView();
			return super.onCreateAnimation(transit,enter,nextAnim);

		}
		Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		a.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation anim) {
				loadView();
			}

			@Override
			public void onAnimationRepeat(Animation anim) {}

			@Override
			public void onAnimationStart(Animation anim) {}
		
		});
		return a;
	}
	
	private void loadView(){
		// The flag is set before queuing, so repeated shows or animations enqueue at most one
		// runnable per instance.
		if (!loaded){
			loaded = true;
			core.runAfterLogin(new Runnable(){

				@Override
				public void run() {
					// Login may finish after the fragment has detached, in which case `onLoadView`
					// is skipped.
					if (getActivity() != null){
						onLoadView();
					}
				}
			});
		}
	}

	public void onLoadView(){
		
	}
	public void resumePoll() {}
	public void pausePoll(){}
	
	/**
	 * When there is no activity or no view, the NullPointerException is swallowed and nothing
	 * happens.
	 */
	protected void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		} catch (NullPointerException e){ }
	}

	protected void showKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(this.getView().findFocus(), 0);
		} catch (NullPointerException e){ }
	}

}
