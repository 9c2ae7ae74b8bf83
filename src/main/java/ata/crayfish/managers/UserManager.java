/*
 * Binds a Client to BaseRemoteManager and adds no behaviour of its own.
 */
package ata.crayfish.managers;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

public class UserManager extends BaseRemoteManager {
	
	public UserManager(final Client client) {
		super(client);
	}
}
