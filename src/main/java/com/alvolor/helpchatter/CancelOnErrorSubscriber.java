/*
 * Task subscriber holding a cancellation handle: run delegates to TaskRunner, errors go to
 * ErrorReporter, and cancellation cancels the handle.
 */
package com.alvolor.helpchatter;

public final class CancelOnErrorSubscriber implements TaskSubscriber {
  public final CancellationHandle handle;

  @Override
  public void run() {
    TaskRunner.run(this);
  }

  public CancelOnErrorSubscriber(CancellationHandle handle) {
    this.handle = handle;
  }

  @Override
  public void onError(Throwable th) {
    ErrorReporter.report(this, th);
  }

  @Override
  public final void onCancelled() {
    this.handle.cancel();
  }
}
