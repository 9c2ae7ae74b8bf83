/*
 * LoadingResult is the immutable outcome of a load. success wraps the given data, and fail returns
 * one lazily created shared instance whose data is null, whatever type D is asked for.
 */
package ata.core.loaders;

public class LoadingResult<D> {

  private static LoadingResult _fail;

  public final boolean isSuccessful;
  public final D data;

  private LoadingResult(boolean isSuccessful, D data) {
    this.isSuccessful = isSuccessful;
    this.data = data;
  }

  public static <D> LoadingResult<D> success(D data) {
    return new LoadingResult<D>(true, data);
  }

  public static <D> LoadingResult<D> fail() {
    if (_fail == null) {
      synchronized (LoadingResult.class) {
        // The check is repeated inside the lock so that threads racing past the first check still
        // create only one instance.
        if (_fail == null) {
          _fail = new LoadingResult(false, null);
        }
      }
    }
    return _fail;
  }

  public String toString() {
    return "LoadingResult{" +
        "isSuccessful=" + isSuccessful +
        ", data=" + data +
        "}";
  }

}
