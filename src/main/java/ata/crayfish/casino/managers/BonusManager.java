/*
 * Sends bonus game moves and prompt answers to the server. Both public methods share a helper that
 * posts the user bonus game id and an int value to the given path, and both deliver a
 * WheelGameUpdate through ModelCallback.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.WheelGameUpdate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BonusManager extends BaseRemoteManager {
    private static final String ARG_BONUS_GAME_ID = "bonus_game_id";
    private static final String ARG_VALUE = "value";
    private static final String PATH_ACTION_REQUEST = "game/bonus_game/action";
    private static final String PATH_PROMPT_RESPONSE_REQUEST = "game/bonus_game/prompt_response";
    private static final int MAX_WHEEL_VELOCITY = 2000;
    private static final int MIN_WHEEL_VELOCITY = 300;

    public BonusManager(Client client) {
        super(client);
    }

    public void action(int userBonusGameId, int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        performRemoteCall(PATH_ACTION_REQUEST, userBonusGameId, value, callback);
    }

    /**
     * The UserResponse annotation marks which int codes are expected here.
     */
    public void promptResponse(int userBonusGameId, @UserResponse int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        performRemoteCall(PATH_PROMPT_RESPONSE_REQUEST, userBonusGameId, value, callback);
    }

    private void performRemoteCall(String path, int userBonusGameId, int value, RemoteClient.Callback<WheelGameUpdate> callback) {
        client.performRemoteCall(path, buildArgs(userBonusGameId, value), new ModelCallback(callback, WheelGameUpdate.class));
    }

    /**
     * Both requests send the same two keys, bonus_game_id and value, so the server tells them
     * apart only by path.
     */
    private Bundle buildArgs(int userBonusGameId, int value) {
        Bundle args = new Bundle();
        args.putInt(ARG_BONUS_GAME_ID, userBonusGameId);
        args.putInt(ARG_VALUE, value);
        return args;
    }

    /**
     * Source-retained annotation: it is dropped at compile time and only marks the int codes that
     * promptResponse takes, so nothing checks them at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserResponse {
        int NO = 1;
        int YES = 2;
        int FREE_SPIN = 3;
    }
}
