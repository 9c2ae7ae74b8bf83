/*
 * Polls for game actions while at least one listener is attached. The object is both the Runnable
 * handed to the executor and the remote callback; run is left to subclasses, and each onSuccess or
 * onFailure schedules it again after pollRate milliseconds until the last listener is removed.
 * Actions reach listeners only if their id is higher than any seen before.
 */
package ata.crayfish.casino.utility;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.GameUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class GameUpdater<A extends GameAction, U extends GameUpdate<A>> implements RemoteClient.Callback<U>, Runnable {

	private static final String TAG = GameUpdater.class.getCanonicalName();

    private ScheduledExecutorService workers;

    public int lastActionId = 0;
    private boolean running;
    private boolean cancelled;

    private int pollRate;

    private List<ActionListener> listeners = new ArrayList<ActionListener>();

    public GameUpdater(int pollRate, ScheduledExecutorService workers) {
        this.pollRate = pollRate;
        this.workers = workers;
    }

    public void setPollRate(int pollRate) {
        this.pollRate = pollRate;
    }

    public synchronized void processResult(U result) {
        List<A> actions = new ArrayList<A>();

        for (A action : result.getActions()) {
            // lastActionId rises during the loop, so actions must arrive in ascending id order:
            // with lastActionId 5, a batch of 6, 7, 5 delivers 6 and 7 and drops 5.
            if (lastActionId < action.id) {
                lastActionId = action.id;
                DebugLog.d(TAG, "Received action: " + action.id);
                actions.add(action);
            }
        }

        // Listeners are called even when no new action arrived, with an empty list.
        for (ActionListener listener : listeners) {
            listener.actionsAvailable(actions);
        }
    }

    @Override
    public synchronized void onSuccess(U result) throws RemoteClient.FriendlyException {
        processResult(result);

        // A cancelled loop ends here by not rescheduling; clearing running lets a later
        // addListener start a new one.
        if (cancelled) {
            running = false;
        } else {
            workers.schedule(this, pollRate, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void onFailure(RemoteClient.Failure failure) {
        for (ActionListener listener : listeners) {
            listener.failure(failure);
        }

        if (cancelled) {
            running = false;
        } else {
            workers.schedule(this, pollRate, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Start receiving action updates
     */
    public synchronized void addListener(ActionListener listener) {
        // If the last listener was removed while a request is still pending, running is still
        // true, so only cancelled is cleared and the pending loop carries on without a second
        // schedule.
        if (listeners.isEmpty()) {
            cancelled = false;
            if (!running) {
                running = true;
                workers.schedule(this, 0, TimeUnit.MILLISECONDS);
            }
        }

        listeners.add(listener);
    }

    /**
     * Stop receiving action updates
     */
    public synchronized void removeListener(ActionListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            cancelled = true;
        }
    }

    public interface ActionListener<A> {
        public void actionsAvailable(List<A> actions);
        public void failure(RemoteClient.Failure failure);
    }
}
