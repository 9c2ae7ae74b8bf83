/*
 * Hosts the Helpfish help screen as a child fragment and forwards back presses to it. The child is
 * added only on a fresh creation, and onBackPressed asks it to step backward.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.crayfish.casino.MainActivity;
import ata.helpfish.Helpfish;
import ata.helpfish.ui.HelpfishFragment;

import itembox.crayfish.x.R;

public class FeedbackFragment extends BaseFragment implements MainActivity.BackPressable {

    public static FeedbackFragment instance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        // Only on a fresh start; after recreation the child fragment manager restores the child on
        // its own.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = Helpfish.fragmentInstance();
            // The container id comes from ata.crayfish.R rather than the app's R class.
            ft.replace(ata.crayfish.R.id.content, fragment);
            ft.commitAllowingStateLoss();
        }

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        Fragment currentFragment = fm.findFragmentById(ata.crayfish.R.id.content);

        // Returns the child's answer when it is a HelpfishFragment; in any other case, including
        // no child at all, returns false.
        if (currentFragment != null &&
                currentFragment instanceof HelpfishFragment) {
            return ((HelpfishFragment) currentFragment).moveBackward();
        }

        return false;
    }
}
