/*
 * Builds a settings screen whose five toggle buttons each mirror a boolean in the default shared
 * preferences. The music and sound toggles also set audio fader levels through core.mediaManager.
 * Help and cross-promo buttons hand off to MainActivity. Between onResume and onPause the fragment
 * listens to Helpfish and shows the new-message count on a badge.
 */
package ata.crayfish.casino.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ata.crayfish.casino.MainActivity;
import ata.helpfish.Helpfish;
import ata.helpfish.OnNewMessagesNumberChangedListener;

import itembox.crayfish.x.R;

import rx.functions.Action1;

/***
 * Fragment to let user configure certain settings:
 * - turn on/off background music and sound effects
 * - turn on/off vibration
 * - turn on/off notifications
 * - show/hide the lobby by default
 */
public class SettingsFragment extends BaseFragment implements OnNewMessagesNumberChangedListener {
    /**
     * The four *_MUTE keys store true when their toggle is unchecked. LOBBY_SHOW stores true when
     * its toggle is checked.
     */
    public static final String MUSIC_MUTE = "music_mute";
    public static final String SFX_MUTE = "sfx_mute";
    public static final String VIBRATE_MUTE = "vibrate_mute";
    public static final String NOTICES_MUTE = "notices_mute";
    public static final String LOBBY_SHOW = "lobby_show";
    /**
     * Fader paths passed to setVcaFaderLevel, which gets level 1.0 when the toggle is checked and
     * 0.0 when it is unchecked.
     */
    public static final String VCA_MUSIC = "vca:/Music";
    public static final String VCA_SFX = "vca:/SFX";

    /**
     * Badge set in onCreateView and updated by onNewMessagesNumberChanged.
     */
    private TextView mNewMessagesNumberView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = inflater.inflate(R.layout.fragment_settings, container, false);

        ImageView iv_background = (ImageView) res.findViewById(R.id.iv_background);
        // If decoding the background runs out of memory, the view is still returned with no
        // background image.
        try {
            iv_background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            iv_background.setBackgroundResource(0);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setUpToggleButton(res, R.id.tb_music, preferences, MUSIC_MUTE, false, new Action1<Boolean>() {
            @Override
            public void call(Boolean isChecked) {
                core.mediaManager.setVcaFaderLevel(VCA_MUSIC, isChecked ? 1.0f : 0.0f);
            }
        });

        setUpToggleButton(res, R.id.tb_sound, preferences, SFX_MUTE, false, new Action1<Boolean>() {
            @Override
            public void call(Boolean isChecked) {
                core.mediaManager.setVcaFaderLevel(VCA_SFX, isChecked ? 1.0f : 0.0f);
            }
        });

        setUpToggleButton(res, R.id.tb_vibrate, preferences, VIBRATE_MUTE, false, null);
        setUpToggleButton(res, R.id.tb_notices, preferences, NOTICES_MUTE, false, null);
        // initialValue true makes the stored value equal the checked state and defaults the key to
        // true; the other four pass false and are stored inverted.
        setUpToggleButton(res, R.id.tb_lobby, preferences, LOBBY_SHOW, true, null);

        res.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFeedback();
            }
        });
        res.findViewById(R.id.btn_cross_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showCrossPromo();
            }
        });
        mNewMessagesNumberView = (TextView) res.findViewById(R.id.badge_number);

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so the badge is updated only when the screen is visible.
        Helpfish.addOnNewMessagesNumberChangedListener(this);
    }

    @Override
    public void onPause() {
        Helpfish.removeOnNewMessagesNumberChangedListener(this);
        super.onPause();
    }

    /**
     * initialValue picks both the default and the polarity of the stored value. With false, stored
     * true means unchecked (muted). With true, stored true means checked. With nothing stored,
     * every toggle starts checked.
     */
    private void setUpToggleButton(View root, int buttonId, final SharedPreferences preferences, final String preferenceKey, final boolean initialValue, final Action1<Boolean> listener) {
        ToggleButton toggleButton = (ToggleButton) root.findViewById(buttonId);

        // initialize the toggle state to match the preference value
        boolean toggleValue = !preferences.getBoolean(preferenceKey, false != initialValue) != initialValue;
        // The toggle is checked before its listener is attached, so loading the saved state
        // neither rewrites the preference nor plays a click or calls the listener.
        toggleButton.setChecked(toggleValue);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update the preference value to match the new toggle state
                SharedPreferences.Editor editor = preferences.edit();
                // Inverse of the read mapping. Unchecking music stores MUSIC_MUTE = true;
                // unchecking lobby stores LOBBY_SHOW = false.
                editor.putBoolean(preferenceKey, !isChecked != initialValue);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();

                if (listener != null) {
                    listener.call(isChecked);
                }

                // The click plays on every user change, after the preference and listener have
                // run.
                core.mediaManager.playClick();
            }
        });
    }

    @Override
    public void onNewMessagesNumberChanged(int newMessagesNumber) {
        // A count of zero or less hides the badge instead of showing a number.
        if (newMessagesNumber>0) {
            mNewMessagesNumberView.setText(Integer.toString(newMessagesNumber));
            mNewMessagesNumberView.setVisibility(View.VISIBLE);
        } else {
            mNewMessagesNumberView.setVisibility(View.GONE);
        }
    }
}
