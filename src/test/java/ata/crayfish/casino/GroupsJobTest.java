/*
 * Creates a party through the groups screens and waits until the lobby shows it as the player's
 * own. A second player, OtherPlayer Lucy, then sends a join request over the API, and the creator
 * accepts it on the management screen. The group id for Lucy's calls is read from the app's
 * current user after creation. The final check asks the server for the members, so the acceptance
 * is proven on the server and not just by the emptied list.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import itembox.crayfish.x.R;

import org.junit.Test;

/**
 * Groups (parties): a party made on the Create tab costs its diamonds and becomes the player's own
 * party, and a join request from another player is accepted on its management screen.
 */
public class GroupsJobTest extends InLobby {

    @Test
    public void aCreatedPartyTakesAJoinRequestThroughItsManagement() throws Exception {
        start.input("tap:btn_menu");
        start.input("tap:btn_menu_groups");
        start.input("tap:btn_create_group");
        start.input("type:et_group_name=Night Owls");
        start.input("tap:tb_request_to_join");
        start.input("tap:btn_create_group#2"); // the form's button, below the tab of its id
        View myGroup = main().findViewById(R.id.my_group_view);
        // Creation completes asynchronously, so the main looper runs until the own-group view is
        // shown with the new name.
        NotificationsJobTest.waitFor(() -> myGroup.isShown() && "Night Owls".equals(text(myGroup, R.id.tv_group_title)));
        // The nav bar shows the points left after paying the party's price.
        assertEquals("10", text(main().getWindow().getDecorView(), R.id.tv_points));
        assertEquals("Manage", text(myGroup, R.id.btn_task));

        OtherPlayer lucy = new OtherPlayer("Lucy");
        String groupId = String.valueOf(CasinoApplication.sharedApplication.currentUser.groupInfo.groupId);
        lucy.call("group/request_join", "group_id", groupId);
        start.input("tap:btn_task");
        start.input("tap:btn_pending_members");
        ListView requests = main().findViewById(R.id.lv_group_pending_members);
        // Exactly one pending request, Lucy's, exists before acceptance, and none remains after
        // it.
        assertEquals(1, requests.getAdapter().getCount());
        assertEquals("Lucy", text(requests.getChildAt(0), R.id.tv_username));
        start.input("tap:btn_accept_member");
        assertEquals(0, requests.getAdapter().getCount());
        // The member list is searched in its text form; the quotes stop a longer name that
        // contains Lucy from matching.
        assertTrue(lucy.call("group/get_members", "group_id", groupId).toString().contains("\"Lucy\""));
    }

    /**
     * Returns null when the id is missing or is not a TextView, so waitFor's condition can be
     * checked before the view fills in.
     */
    private static String text(View view, int id) {
        View child = view.findViewById(id);
        return child instanceof TextView ? ((TextView) child).getText().toString() : null;
    }
}
