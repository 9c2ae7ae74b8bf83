package ata.helpfish.ui;

/**
 * Default implementation of {@link BaseCreateTicketFragment}.
 */
public class CreateTicketFragment extends BaseCreateTicketFragment {

    /**
     * Takes no arguments. The new fragment starts with an empty form that is not sending.
     */
    public static CreateTicketFragment newInstance() {
        return new CreateTicketFragment();
    }
}
