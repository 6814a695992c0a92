/*
 * Thread factory for executors that gives every thread it makes the same priority and, when a name
 * is given, the same name.
 */
package core;

import java.util.concurrent.ThreadFactory;

public class Factory implements ThreadFactory
{
  private int mPriority;
  private String mName;

  public Factory()
  {
    this(null);
  }

  //*************************************************************************************************************************************/

  public Factory(final String name)
  {
    // A name-only factory uses normal priority.
    this(Thread.NORM_PRIORITY, name);
  }

  //*************************************************************************************************************************************/
  
  public Factory(final int priority, final String name)
  {
    mPriority = priority;
    mName = name;
  }

  //*************************************************************************************************************************************/
  
  @Override
  public Thread newThread(final Runnable runnable)
  {
    final Thread thread = new Thread(runnable);

    thread.setPriority(mPriority);

    // A null name leaves the thread's default name in place.
    if (mName != null)
    {
      thread.setName(mName);
    }

    return(thread);
  }
}// end Factory
