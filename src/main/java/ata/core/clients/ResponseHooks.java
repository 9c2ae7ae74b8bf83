package ata.core.clients;

import ata.core.util.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks up responses with functionalities where the API wants the application to act on it
 */
public class ResponseHooks {
    public interface Hook {
        /**
         * Hook call back action
         *
         * @param response the JSONObject response of the server
         * @throws RemoteClient.FriendlyException
         */
        void responseHookTriggered(JSONObject response) throws JSONException, RemoteClient.FriendlyException;

        String friendlyName(); // information to log when something goes wrong
    }

    /**
     * Keyed by response field name. Hooks under one key run in the order they were registered.
     */
    private static final Map<String, List<Hook>> allHooks = new HashMap<String, List<Hook>>();

    /**
     * Register a hook callback action
     *
     * @param key  key to trigger the hook
     * @param hook the hook callback
     */
    public static void register(String key, Hook hook) {
        // The same hook registered twice under one key is called twice per dispatch.
        List<Hook> subscribers = null;
        if (allHooks.containsKey(key))
            subscribers = allHooks.get(key);
        else {
            subscribers = new ArrayList<Hook>();
            allHooks.put(key, subscribers);
        }
        subscribers.add(hook);
    }

    /**
     * Unregister all hooks with the specified key, if any
     */
    public static void unregisterAll(String key) {
        if (allHooks.containsKey(key))
            allHooks.remove(key);
    }

    /**
     * Check and trigger all hook actions from response
     *
     * @throws RemoteClient.FriendlyException
     */
    public static void dispatch(JSONObject response) throws RemoteClient.FriendlyException {
        List<String> remove_keys = new LinkedList<String>();
        for (Map.Entry<String, List<Hook>> entry : allHooks.entrySet()) {
            String key = entry.getKey();

            // A key that is present but holds JSON null does not trigger its hooks.
            if (response.has(key) && !response.isNull(key)) {
                for (Hook h : entry.getValue()) {
                    try {
                        // Exact class match: a JSON object value is passed on by itself, and any
                        // other value type gets the whole response.
                        if (response.get(key).getClass() == JSONObject.class)
                            h.responseHookTriggered(response.getJSONObject(key));
                        else
                            h.responseHookTriggered(response);
                    } catch (JSONException e) {
                        // The first hook that fails on JSON stops the dispatch, so later hooks,
                        // including those under other keys, do not run.
                        throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_HOOK_RESPONSE.getMessage(h.friendlyName()), e);
                    }
                }

                remove_keys.add(key);
            }
        }
    }

    /**
     * Drops the hooks for every key, not just one.
     */
    public static void reset() {
        allHooks.clear();
    }
}
