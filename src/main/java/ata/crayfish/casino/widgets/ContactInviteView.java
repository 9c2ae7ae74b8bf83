/*
 * Invite screen that lists the device's phone contacts and sends an SMS invite to the ones
 * selected. loadInvites runs the base setup and then starts a background task. That task reads
 * phone rows from the contacts provider, turns the usable rows into AddressBookContact entries and
 * adds them to the adapter. When the task finishes, the list is shown and the loading indicator is
 * hidden. sendRequests joins the selected numbers into one smsto URI and hands it to an SMS app.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import ata.crayfish.casino.adapters.ContactsAdapter;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class ContactInviteView extends InviteView {

  private static final String TAG = ContactInviteView.class.getCanonicalName();

  public ContactInviteView(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (isInEditMode()) {
      return;
    }

    // The adapter starts empty; contacts are added only after loadInvites has run the task.
    inviteViewAdapter = new ContactsAdapter(context, new ArrayList<>(), null);
    invitesFilter.setHint("Search contacts...");
  }

  @Override
  public void loadInvites(Activity activity, FragmentManager fm) {
    super.loadInvites(activity, fm);

    // An AsyncTask instance can run only once, so loadInvites must be called at most once on each
    // view.
    contactTask.execute();
  }

  private AsyncTask<Void, Void, Void> contactTask = new AsyncTask<Void, Void, Void>() {
    @Override
    protected Void doInBackground(Void... voids) {
      Activity activity = ContactInviteView.this.activity;
      if (activity == null) {
        return null;
      }

      Cursor contacts = null;

      // The Phone URI returns one row per phone number, so a contact with two numbers produces two
      // entries.
      contacts = activity.getContentResolver().query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null
      );
      List<PlayerInvite> lst = new ArrayList<>();
      // Ids start at 10000 and rise by one for each contact that is kept, so skipped rows use up
      // no id.
      int count = 10000;

      if (contacts != null) {
        while (contacts.moveToNext()) {
          int columnIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
          int columnIndex2 = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
          int imageIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

          // A row is skipped when any of the three columns is missing, even though the photo may
          // be null, and also when its name or number is null or empty.
          if (columnIndex == -1 || columnIndex2 == -1 || imageIndex == -1) {
            continue;
          }

          String name = contacts.getString(columnIndex);
          String phone = contacts.getString(columnIndex2);
          String image = contacts.getString(imageIndex);

          if (name == null || name.isEmpty() || phone == null || phone.isEmpty()) {
            continue;
          }

          lst.add(new AddressBookContact(count++, name, phone, image));
        }

        contacts.close();
        inviteViewAdapter.addObjects(lst);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // Runs on the UI thread after loading, so the list gets its adapter only once the contacts
      // are in it.
      invitesList.setAdapter(inviteViewAdapter);
      loadingIndicator.setVisibility(GONE);
    }
  };

  @Override
  public void sendRequests() {
    // Does nothing when no contact is selected, so no empty smsto URI is ever built.
    if (inviteViewAdapter.getSelected().size() == 0) {
      return;
    }

    List<?> selected = inviteViewAdapter.getSelected();
    String uri = "smsto:";

    // Numbers are joined with ";" and there is no trailing separator; for example, "555" and "777"
    // become "smsto:555;777".
    for (int i = 0; i < selected.size(); ++i) {
      uri += ((AddressBookContact)selected.get(i)).getPhone();
      if (i != selected.size() - 1) {
        uri += ";";
      }
    }

    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
    intent.putExtra("sms_body", core.getInviteMessage());

    // Only when some app can handle SENDTO is it launched, the metric sent once, and this screen
    // popped from the back stack. Otherwise the user sees a toast and stays on the screen.
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(intent);
      core.metricsManager.pingEventOnce(R.string.metrics_progress_sms_invite);
      fm.popBackStack();
    }
    else {
      Toast.makeText(activity, "No text message app detected on this device.",
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public int layoutID() {
    return R.layout.widget_contact_invite;
  }
}
