package ata.helpfish.ui;

/**
 * Fragment that holds the Helpfish UI, with basic screens to display the tickets and messages.
 * It is meant to be embedded inside your own Activity.
 */
public class HelpfishFragment extends BaseHelpfishFragment {
}
