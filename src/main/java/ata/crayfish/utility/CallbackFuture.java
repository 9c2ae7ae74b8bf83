package ata.crayfish.utility;

import ata.core.clients.RemoteClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Allows any Callback Instance to be used as a Future Instance.
 * Please note, Synchronous Callback can only be supported if it is used in a separate thread.
 * If it is used in the same thread as it is called, it will cause deadlock.
 * This class also provides the result as Result object.

 * @param <V>
 */

public class CallbackFuture<V> implements RemoteClient.Callback<V>, Future<CallbackFuture.CallbackResult<V>> {

  /**
   * Used for providing Result from a Future. 
   * Holds either CallbackResult {@code result} or {@code failure}. 
   * @param <V> Result Type
   */
  public static class CallbackResult<V> {
    /**
     * Each constructor sets one side and leaves the other null; a success with a null value leaves
     * both null.
     */
    public final V result;
    public final RemoteClient.Failure failure;

    public CallbackResult(V result) {
      this.result = result;
      this.failure = null;
    }

    public CallbackResult(RemoteClient.Failure failure) {
      this.failure = failure;
      this.result = null;
    }
  }
  
  /**
   * Null until a callback arrives; a later callback overwrites the earlier result.
   */
  private CallbackResult<V> result;
  private Object sync = new Object();
  
  @Override
  public void onSuccess(V v) throws RemoteClient.FriendlyException {
    synchronized (sync) {
      result = new CallbackResult<V>(v);
      sync.notifyAll();
    }
  }

  @Override
  public void onFailure(RemoteClient.Failure failure) {
    synchronized (sync) {
      result = new CallbackResult<V>(failure);
      sync.notifyAll();
    }
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Cancellation is not supported; this always returns false.
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return (result != null);
  }

  @Override
  public CallbackResult<V> get() throws InterruptedException, ExecutionException {
    synchronized (sync) {
      // Returns at once if a result is set; otherwise blocks until a callback calls notifyAll.
      if (result == null)
        sync.wait();
      return result;
    }
  }

  @Override
  public CallbackResult<V> get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    synchronized (sync) {
      if (result == null)
        sync.wait(unit.toMillis(timeout));
      // Still empty after the wait means the time ran out.
      if (result == null)
        throw new TimeoutException();
      return result;
    }
  }

}
