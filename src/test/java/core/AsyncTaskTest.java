/*
 * Checks that an AsyncTask whose process throws on its first run can be started again and runs a
 * second time.
 */
package core;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncTaskTest
{
  /** A run that throws, as a screenshot of a frame gone at a disconnect may, leaves the task free to run again. */
  @Test
  public void aTaskThatThrowsRunsAgain() throws Exception
  {
    // process runs off the test thread, so each run's number is handed back through a blocking
    // queue.
    final BlockingQueue<Integer> runs = new LinkedBlockingQueue<>();
    final AsyncTask task = new AsyncTask()
    {
      private int count;

      @Override
      protected void process()
      {
        runs.add(++count);
        if (count == 1)
        {
          throw new IllegalStateException("the first run fails");
        }
      }
    };
    task.begin();
    assertEquals(Integer.valueOf(1), runs.poll(5, TimeUnit.SECONDS));

    Integer again = null;
    // begin is called again on every try, and each try waits 100 ms, so a start made before the
    // failed run has let go does not fail the test; the tries allow about five seconds in all.
    for (int tries = 0; tries < 50 && again == null; tries++)
    {
      task.begin();
      again = runs.poll(100, TimeUnit.MILLISECONDS);
    }
    assertEquals(Integer.valueOf(2), again);
  }
}
