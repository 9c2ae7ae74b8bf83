/*
 * Supplies the base class with the path game/push_notification and the client it is given; all
 * other behavior is inherited.
 */
package ata.core.managers;

import ata.core.clients.Client;

/**
 * Registers this device's push token with the game server.
 */
public class PushNotificationManager extends PushNotificationManagerBase {
	public PushNotificationManager(Client client) {
		super("game/push_notification", client);
	}
}
