/*
 * Abstract base for a screen where the user types a short message. Subclasses supply the title,
 * character limit and what send does. A text watcher updates a remaining-character counter and
 * sends when a newline is typed. The IME send action, the Enter key and the nav bar's right button
 * also call onSend, which checks the trimmed text and allows one send per second before calling
 * send. The keyboard is shown on load and hidden on pause, and notification swipe is off while
 * resumed.
 */
package ata.crayfish.casino.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.NavBar;

import itembox.crayfish.x.R;

public abstract class TextEnterFragment extends BaseFragment {

    private static final String TAG = TextEnterFragment.class.getCanonicalName();

    protected ImageView background;
    protected EditText editText;
    protected TextView charCount;
    protected TextView titleLabel;
    protected NavBar navBar;
    protected ProgressBar loadingIndicator;

    /**
     * Cleared by onSend and set again one second later.
     */
    private boolean sendEnabled = true;

    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing a newline at the end sends; trim in onSend removes it, so "hi\n" is sent as
            // "hi".
            if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
                onSend();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Remaining count is the limit minus the length of s. With limit 200, 195 characters
            // show 5 in white; 200 show 0 and 201 show -1, both in red.
            int charactersLeft = getCharLimit() - s.length();
            charCount.setText(String.valueOf(charactersLeft));

            if (charactersLeft > 0) {
                charCount.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                charCount.setTextColor(getResources().getColor(R.color.red));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_text_enter, container, false);
        findViews(root);

        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        titleLabel.setText(getTitleText());
        // The counter starts at the full limit before anything is typed.
        charCount.setText(String.valueOf(getCharLimit()));

        return root;
    }

    private void findViews(View root) {
        background = (ImageView) root.findViewById(R.id.iv_background);
        titleLabel = (TextView) root.findViewById(R.id.tv_title_label);
        charCount = (TextView) root.findViewById(R.id.tv_char_count);
        navBar = (NavBar) root.findViewById(R.id.nav_bar);
        editText = (EditText) root.findViewById(R.id.et_text_entered);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
    }

    @Override
    public void onLoadView() {
        InputFilter[] filterArray = new InputFilter[1];
        // The filter allows one character past the limit. With limit 200, a 200-character message
        // plus a newline fits at 201, and trim brings it back to 200 so it sends. A 201st visible
        // character fits the filter, but onSend rejects it.
        filterArray[0] = new InputFilter.LengthFilter(getCharLimit() + 1);
        editText.setFilters(filterArray);

        editText.addTextChangedListener(editTextWatcher);
        editText.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action so the editor does not handle it further.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onSend();
                    return true;
                }

                return false;
            }
        });

        // The layout may have no nav bar, in which case only the keyboard and newline paths send.
        if (navBar != null) {
            navBar.setRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSend();
                }
            });
        }

        // Focus is set before the keyboard is requested so the keyboard attaches to editText.
        editText.setFocusableInTouchMode(true);
        editText.requestFocusFromTouch();

        showSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notification swipe is off only while this screen is resumed; onPause turns it back on.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(false);
        }
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(true);
        }

        hideSoftKeyboard();
        super.onPause();
    }

    /**
     * Sends only when sending is allowed and the trimmed text has 1 to getCharLimit() characters;
     * blank or over-limit text is dropped without feedback.
     */
    protected void onSend() {
        String inputText = editText.getText().toString().trim();
        if (sendEnabled && inputText.length() > 0 && inputText.length() <= getCharLimit()) {
            sendEnabled = false;

            // Disable sending for a second to prevent repeated sends
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEnabled = true;
                }
            }, 1000L);

            // Focus is cleared before send hands the trimmed text to the subclass.
            editText.clearFocus();
            send(inputText);
        }
    }

    /**
     * Override in Child class
     * @return Limit of characters user is allowed to type for message
     */
    public abstract int getCharLimit();

    /**
     * Override in Child class
     * @return String to be used as the Title
     */
    public abstract String getTitleText();

    /**
     * Override in Child class
     * @param inputText
     * Method body determines who and how to handle the message
     */
    public abstract void send(String inputText);

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
