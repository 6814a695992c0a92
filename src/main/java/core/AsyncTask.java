/*
 * Runs a subclass's process() on one background thread that every AsyncTask shares, so all tasks
 * run one after another in the order they were begun. Each instance can be queued at most once at
 * a time: begin() does nothing until that instance's current run has finished.
 */
package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask implements Runnable
{
  private static final String THREAD_POOL_NAME = "AsyncTask";
  private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new Factory(THREAD_POOL_NAME));
  
  private final AtomicBoolean mWait = new AtomicBoolean(false);

  protected abstract void process();

  //*************************************************************************************************************************************/

  public void begin()
  {
    // Only the caller that flips the flag from false to true submits the task; concurrent or
    // repeated calls return without queuing it again.
    if(mWait.compareAndSet(false, true) == true)
    {
      mExecutor.execute(this);
    }
  }

  //*************************************************************************************************************************************/  
  
  @Override
  public void run()
  {
    try
    {
      process();
    }
    finally
    {
      // Cleared in finally so a process() that throws still lets the task be begun again.
      mWait.set(false);
    }
  }

}// end AsyncTask
