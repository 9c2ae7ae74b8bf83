/*
 * Lists address-book phone numbers and sends an SMS intent with a preset body to the ones the user
 * selects. onLoadView runs only when logged in. It wires the send button, creates the adapter and
 * starts initTask. initTask reads the contacts provider in doInBackground and fills the adapter;
 * onPostExecute attaches the adapter to the list. The message body comes from the constructor and
 * is carried across recreation through the saved instance state.
 */
package ata.crayfish.casino.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.task.AsyncTask;
import ata.crayfish.casino.adapters.ContactsAdapter;
import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

/***
 * Fragment to let the user select a list of contacts on their phone to send an SMS to.
 */
public class SmsContactPickerFragment extends BaseFragment {

    private static final String TAG = SmsContactPickerFragment.class.getCanonicalName();

	private ImageView background;
	private CustomFontButton sendButton;
    
    // adapter for the address book contacts
    private ContactsAdapter adapter;
	private ListView list;

    private ProgressBar loadingIndicator;

    // body of the SMS to send
    private String smsContent;
    
    /**
     * Expects adapter to be assigned before execute is called, since doInBackground adds the
     * loaded contacts to it.
     */
    private AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... input) {
        	// When the fragment has no activity, nothing is loaded.
        	if (getActivity() == null)
        		return null;
            // load contacts from address book and assign ids to them
            ContentResolver cr = getActivity().getContentResolver();
            // Null projection and selection return every column of every phone-number row. A
            // contact with two numbers yields two rows and so two entries.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            // cycle through objects adding them to the input
            List<PlayerInvite> invites = new ArrayList<PlayerInvite>();
            // Ids start at 10000 and grow by one for each accepted row only; skipped rows use no
            // id. For example, the third accepted row gets 10002.
            int generatedId = 10000;
            if (cur != null) {
                while (cur.moveToNext()) {

                    int nameIndex = cur
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int phoneIndex = cur
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int photoIndex = cur
                            .getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

                    // Rows lacking any of the three columns are skipped.
                    if (nameIndex == -1 || phoneIndex == -1 || photoIndex == -1) {
                        continue;
                    }

                    String name = cur.getString(nameIndex);
                    String phone = cur.getString(phoneIndex);
                    String photoUri = cur.getString(photoIndex);

                    // A missing photo URI is allowed, but a missing or empty name or number drops
                    // the row.
                    if (name == null || name.isEmpty() ||
                            phone == null || phone.isEmpty()) {
                        continue;
                    }

                    PlayerInvite invite = new AddressBookContact(generatedId++, name, phone, photoUri);
                    invites.add(invite);
                }

                // When the query returns a null cursor, nothing is added and the list stays empty.
                cur.close();
                adapter.addObjects(invites);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);

            // The adapter is attached and the spinner hidden only if the fragment is still resumed
            // when loading ends.
            if (isResumed()) {
                list.setAdapter(adapter);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

    };

    /* === Start of Lifecycle handlers === */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same key that onSaveInstanceState writes; onCreateView reads it again.
        if (savedInstanceState != null) {
            smsContent = savedInstanceState.getString("smsContent");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View root = inflater.inflate(
                R.layout.fragment_contact_picker, container, false);
        
        if (savedInstanceState != null) {
        	smsContent = savedInstanceState.getString("smsContent");
        }
        
        findViews(root);

        // The ListView shows rl_no_contact while the adapter is empty or not yet attached.
        list.setEmptyView(root.findViewById(R.id.rl_no_contact));

        try {
            background.setImageDrawable(getActivity().getResources().
                    getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        return root;
    }

    /**
     * Empty constructor for recreation; smsContent is then restored from the saved state.
     */
    public SmsContactPickerFragment() {
        smsContent = "";
    }

    public SmsContactPickerFragment(String smsContent) {
        this.smsContent = smsContent;
    }

    /**
     * findViews - Simply munges out all the views and stores them in instance
     * variables for ease of reference.
     * 
     * @param root
     */
    private void findViews(View root) {
        background = (ImageView) root.findViewById(R.id.iv_background);
        sendButton = (CustomFontButton) root.findViewById(R.id.btn_sms_send);
        list = (ListView) root.findViewById(R.id.lv_contacts);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
    }

    @Override
    public void onLoadView() {
        // When not logged in, the send button has no handler, no adapter is created and no
        // contacts are loaded.
        if (!core.isLoggedIn())
            return;
        
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Numbers are joined with ';' after "smsto:". Selecting 555 and 777 gives
                // "smsto:555;777", and selecting none gives "smsto:". The cast holds because
                // initTask only adds AddressBookContact items.
                List<PlayerInvite> addressBook = adapter.getSelected();

                String recipients = "smsto:";
                for (int i=0; i<addressBook.size(); i++) {
                	recipients += ((AddressBookContact)addressBook.get(i)).getPhone();
                    if (i != addressBook.size() - 1) {
                        recipients += ";";
                    }
                }

                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(recipients));
                // "sms_body" carries the preset message text to the SMS app.
                smsIntent.putExtra("sms_body", smsContent);

                // Check to see if there is an app with the given intent.
                // If there is, open it, otherwise display a Toast.
                if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // After the SMS app opens, the metric is pinged and the picker is popped off
                    // the back stack.
                    startActivity(smsIntent);
                    core.metricsManager.pingEventOnce(R.string.metrics_progress_sms_invite);
                    fm.popBackStack();
                } else {
                    Toast.makeText(getActivity(), "No text message app detected on this device.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The selected count reported by the adapter is ignored.
        adapter = new ContactsAdapter(getActivity(), new ArrayList<PlayerInvite>(),
                new InviteAdapterListener() {

                    @Override
                    public void updateSelectedCount(int count) { }
                });

        // Started after the adapter exists so doInBackground has somewhere to add contacts.
        initTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// A new bundle is made when none is given, and it is the one passed to super.
    	if (outState == null)
    		outState = new Bundle();
    	outState.putString("smsContent", smsContent);
        super.onSaveInstanceState(outState);
    }

}
