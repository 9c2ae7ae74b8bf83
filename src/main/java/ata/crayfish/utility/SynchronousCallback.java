package ata.crayfish.utility;

import ata.core.clients.RemoteClient;

/**
 * This class allows Asynchronous callback to be controlled synchronously. 
 * Note: Multiple Work in an Independent Thread is not supported. 
 * If any Callback usage is performed in same Thread as the Asynchronous call, 
 * then it would be waiting for the result of another Asynchronous work and hence it gets deadlocked.
 * It terminates on any Callback assuming all callbacks are homogeneous and in order.
 * @param <E> Result of the Async work
 */
public class SynchronousCallback<E> implements RemoteClient.Callback<E> {

  private E result;
  private RemoteClient.Failure failure;
  private boolean done;
  private final Object sync = new Object();

  @Override
  public void onSuccess(E v) throws RemoteClient.FriendlyException {
    synchronized (sync) {
      this.result = v;
      this.done = true;
      sync.notifyAll();
    }
  }

  @Override
  public void onFailure(RemoteClient.Failure failure) {
    synchronized (sync) {
      // The result field is left as set; if both callbacks fire, a non-null result wins in get.
      this.failure = failure;
      this.done = true;
      sync.notifyAll();
    }
  }

  public E get() throws InterruptedException, RemoteClient.FriendlyException {
    synchronized (sync) {
      // Blocks until either callback has stored something.
      while (!done)
        sync.wait();
      // A null result together with a stored failure is turned
      // into an exception.
      if (result == null && failure != null)
        throw failure.makeException();
      return result;
    }
  }
}
