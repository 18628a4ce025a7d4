/*
 * Runs jobs on ThreadPool threads, at most maxConcurrentJobs at once, and only when a
 * compatibility check passes against every running job. submit queues a job and calls checkJobs,
 * which starts jobs until the slots are full or no waiting job fits. Each started job frees its
 * slot when it ends or throws, then calls checkJobs again, so the queues drain without a dedicated
 * thread. Jobs resubmitted while still running wait in a separate queue that is pulled first.
 * _lockObject guards all of this shared state.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.collections.IterableEx;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

/**
 * The job manager only currently runs jobs on thread pool threads - it won't create new ones.
 */
@Ignore("tests taking a long time")
public class JobManager<T extends Job>
{
  public static class Tests extends TestBase
  {
    private class TestJob implements Job
    {
      public TestJob(String id, List<String> done)
      {
        this(id, null, done);
      }

      public TestJob(String id, @Nullable JobManager<TestJob> resubmit, List<String> done)
      {
        _id = id;
        _done = done;
        _resubmit = resubmit;
      }

      @Override
      public CancelToken cancelToken()
      {
        return _cancel;
      }

      @Override
      public String id()
      {
        return _id;
      }

      @Override
      public int priority()
      {
        return 5;
      }

      @Override
      public void run()
      {
        Log.info(this + " started on thread " + Thread.currentThread().getId());

        ThreadEx.sleep(1000);

        Log.info(this + " completed on thread " + Thread.currentThread().getId());

        synchronized(_done)
        {
          _done.add(toString());
        }

        JobManager<TestJob> resubmit = _resubmit;
        // This runs before the manager's finally block removes the job from _running, so the
        // replacement lands in the resubmitted queue.
        if (resubmit != null)
        {
          resubmit.resubmit(this, new TestJob(_id + "B", _done));
        }
      }

      @Override
      public String toString()
      {
        return "TestJob " + _id;
      }

      private final CancelToken _cancel = CancelToken.create();
      private final List<String> _done;
      private final String _id;

      @Nullable
      private final JobManager<TestJob> _resubmit;
    }

    @Test
    public void testStuff()
    {
      List<String> done = new ArrayList<String>();

      // Two slots, with one-second jobs submitted 500 ms apart, so each later job starts as an
      // earlier one finishes and completion follows submission order.
      JobManager<TestJob> manager = JobManager.start(2);

      // submit a bunch of jobs
      manager.submit(new TestJob("1", done));
      ThreadEx.sleep(500);
      manager.submit(new TestJob("2", done));
      ThreadEx.sleep(500);
      manager.submit(new TestJob("3", done));
      ThreadEx.sleep(500);
      manager.submit(new TestJob("4", done));
      ThreadEx.sleep(500);
      manager.submit(new TestJob("5", done));
      
      manager.waitUntilAllDone();

      assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 4, TestJob 5", IterableEx.toString(done));
    }

    @Test
    public void testStuff2()
    {
      List<String> done = new ArrayList<String>();

      // Jobs 1 and 2 start at 0 and 100 ms while 3, 4 and 5 queue. Near 1000 ms job 1 ends and 3
      // starts. Near 1100 ms job 2 ends and queues 2B as a resubmission, so the freed slot goes to
      // 2B ahead of 4 and 5.
      JobManager<TestJob> manager = JobManager.start(2);

      // submit a bunch of jobs; the second job resubmits itself
      manager.submit(new TestJob("1", done));
      ThreadEx.sleep(100);
      manager.submit(new TestJob("2", manager, done)); // job 2 resubmits as job 2B
      ThreadEx.sleep(100);
      manager.submit(new TestJob("3", done));
      ThreadEx.sleep(100);
      manager.submit(new TestJob("4", done));
      ThreadEx.sleep(100);
      manager.submit(new TestJob("5", done));
      
      manager.waitUntilAllDone();

      assertEndsWith("TestJob 1, TestJob 2, TestJob 3, TestJob 2B, TestJob 4, TestJob 5", IterableEx.toString(done));
    }

    @Test(timeout = 20000)
    public void testAJobThatThrows()
    {
      List<String> done = new ArrayList<String>();

      // With one slot, job 1 throws, but the finally block in checkJobs still frees the slot so
      // job 2 runs. Job 1 never records itself.
      JobManager<TestJob> manager = JobManager.start(1);

      // the first job fails; its slot is given to the next
      manager.submit(new TestJob("1", done)
      {
        @Override
        public void run()
        {
          throw ProgramError.withMessage("the job failed");
        }
      });
      manager.submit(new TestJob("2", done));

      manager.waitUntilAllDone();

      assertEquals("TestJob 2", IterableEx.toString(done));
    }
  }

  public static <T extends Job> JobManager<T> start(int maxConcurrentJobs)
  {
    // Every pair counts as compatible, so only the slot limit restricts concurrency.
    return start(maxConcurrentJobs, new JobCompatibility<T>()
    {
      @Override
      public boolean isCompatible(T jobNew, T jobRunning)
      {
        return true;
      }
    });
  }

  public static <T extends Job> JobManager<T> start(int maxConcurrentJobs, JobCompatibility<T> compatibility)
  {
    return new JobManager<T>(maxConcurrentJobs, compatibility);
  }

  /**
   * Built once. It reads _running without its own lock, so it must only be applied while
   * _lockObject is held, as it is inside checkJobs.
   */
  private final Predicate<T> _compatibility; // cache the predicate to avoid reallocating every job queue poll
  private final Object _lockObject = new Object();
  private final int _maxConcurrentJobs;
  /**
   * Keyed by job id, so running jobs need distinct ids. With a duplicate the map holds a single
   * entry, and the first of them to finish removes it.
   */
  private final Map<String, T> _running = new HashMap<String, T>();
  private final JobQueue<T> _waiting = JobQueue.<T>create();
  private final JobQueue<T> _waitingResubmitted = JobQueue.<T>create();

  private JobManager(int maxConcurrentJobs, final JobCompatibility<T> compatibility)
  {
    _maxConcurrentJobs = maxConcurrentJobs;
    _compatibility = new Predicate<T>()
    {
      @Override
      public boolean apply(T jobNew)
      {
        for(T jobRunning : _running.values())
        {
          if (!compatibility.isCompatible(jobNew, Ensure.notNull(jobRunning))) return false;
        }
        return true;
      }
    };
  }

  /**
   * Cancel a specific job if it is still waiting in one of the queues.
   * 
   * @param job The job to remove from the waiting queues
   */
  public Result cancelWaiting(T job)
  {
    Log.info("JobManager: cancelWaiting");

    synchronized(_lockObject)
    {
      // Looks in the resubmitted queue first, then the normal one. A job found in neither, whether
      // started, finished or never submitted, gives a failure result.
      if (_waitingResubmitted.remove(job)) return Result.success();
      if (_waiting.remove(job)) return Result.success();
      return Result.failure("The job has already started");
    }
  }

  private void checkJobs()
  {
    Log.info("Checking for new jobs");

    // Each pass takes the lock afresh and starts at most one job. It stops when the slots are full
    // or no waiting job is compatible with all running ones.
    for(;;)
    {
      synchronized(_lockObject)
      {
        // all job slots in use?
        if (_running.size() >= _maxConcurrentJobs) return;

        final T job = checkJobsPullNext();
        if (job == null) 
        {
          // no more work can be started
          return;
        }

        Log.info("Starting job " + job);
        // Recorded as running before it is handed to the pool, so the next pass's slot count and
        // compatibility check already see it.
        _running.put(job.id(), job);
        ThreadPool.run(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              job.run();
            }
            finally
            {
              // Runs whether the job returns or throws. The slot is freed under the lock, then
              // checkJobs runs outside it to refill the slot from this pool thread.
              Log.info("Finished job " + job);

              synchronized(_lockObject)
              {
                _running.remove(job.id());
              }
              checkJobs();
            }
          }
        });
      }
    }
  }

  @Nullable
  private T checkJobsPullNext()
  {
    // first check if there's a job that needs to be resubmitted; resubmitted jobs are pulled first
    final T rejob = _waitingResubmitted.pull(_compatibility);
    if (rejob != null) return rejob;

    // no resubmitted jobs, look for the next normal job
    return _waiting.pull(_compatibility);
  }

  /**
   * Re-submit a job, using the same instance as its replacement.
   */
  public void resubmit(T job)
  {
    resubmit(job, job);
  }

  public void resubmit(T job, T replacementJob)
  {
    Log.info("Resubmitting job " + job + " with replacement " + replacementJob);

    // there are two scenarios: if the job is running, then it needs to be re-run later.
    // if it's not running, then the replacement job instance needs to be put into the queue.

    synchronized(_lockObject)
    {
      // While the original is running, the replacement waits in the resubmitted queue and is
      // preferred for the next compatible slot. Otherwise submit queues it normally, which works
      // under this lock because Java monitors are reentrant.
      if (_running.containsKey(job.id()))
      {
        _waitingResubmitted.add(replacementJob);
      }
      else
      {
        Log.info("Job is not running, so resubmitting job into normal queue");

        submit(replacementJob);
      }
    }
  }

  public void shutdown()
  {
    ThreadPool.shutdown();
    // ThreadPool is reached through static calls, so this stops the pool for all its users. The
    // pool gets up to 10 minutes to finish, and the outcome is only logged.
    if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10)))
    {
      Log.info("All jobs completed");
    }
    else
    {
      Log.info("Jobs still running after 10 minutes");
    }

    Log.info("Shutting down");
  }

  @Deprecated
  public void shutdownWhenAllDone()
  {
    waitUntilAllDone();
    Log.info("Shutting down");
    shutdown();
  }

  public void submit(T job)
  {
    Log.info("JobManager: submit job " + job + " from thread " + Thread.currentThread().getId());

    synchronized(_lockObject)
    {
      _waiting.add(job);
    }
    checkJobs();
  }

  public void waitUntilAllDone()
  {
    Log.info("Waiting for all jobs to be completed");

    for(;;)
    {
      synchronized(_lockObject)
      {
        // All three collections are tested together under the lock, and checkJobs moves a job from
        // a queue into _running under that same lock, so no job is missed in between. Otherwise it
        // polls once a second.
        if (_running.isEmpty() && _waitingResubmitted.isEmpty() && _waiting.isEmpty()) break;
      }

      ThreadEx.sleep(1000);
    }

    Log.info("Waiting queue is empty");
  }
}
