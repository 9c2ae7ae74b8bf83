/*
 * Holds a remote manager bound to the given client, adding no calls beyond BaseRemoteManager.
 */
package ata.crayfish.managers;

import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class VerificationManager extends BaseRemoteManager{
    static final String TAG = VerificationManager.class.getName();

    public VerificationManager(RemoteClient client) {
        super(client);
    }

}
