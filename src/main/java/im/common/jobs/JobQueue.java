/*
 * Holds waiting jobs in a list kept in descending priority order and re-sorted on every add, so
 * peek and pull see the highest-priority job first. Equal priorities keep insertion order because
 * Collections.sort is stable. pull with a predicate takes the first matching job in that order,
 * which lets JobManager pass over jobs that clash with running ones. Every method synchronizes on
 * the list itself.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.testing.TestBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;

class JobQueue<T extends Job>
{
  public static class Tests extends TestBase
  {
    private class TestJob implements Job
    {
      public TestJob(String id, int priority)
      {
        _id = id;
        _priority = priority;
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
        return _priority;
      }

      @Override
      public void run() { }

      @Override
      public String toString()
      {
        return "TestJob " + _id;
      }

      private final CancelToken _cancel = CancelToken.create();
      private final String _id;
      private final int _priority;
    }

    @Test
    public void testOrder()
    {
      JobQueue<TestJob> queue = JobQueue.<TestJob>create();

      Assert.assertNull(queue.peek());

      queue.add(new TestJob("apple", 5));
      queue.add(new TestJob("banana", 10));
      queue.add(new TestJob("cherry", 5));

      // peek leaves banana in place; the pulls then return banana, apple, cherry.
      TestJob jobPeek = Ensure.notNull(queue.peek());
      Assert.assertEquals("banana", jobPeek.id());

      TestJob job1 = Ensure.notNull(queue.pull()); // the highest priority job is pulled first
      Assert.assertEquals("banana", job1.id());
      TestJob job2 = Ensure.notNull(queue.pull());
      Assert.assertEquals("apple", job2.id());
      TestJob job3 = Ensure.notNull(queue.pull());
      Assert.assertEquals("cherry", job3.id());

      Assert.assertNull(queue.peek());
      Assert.assertNull(queue.pull());
    }

    @Test
    public void testPullWithCondition()
    {
      JobQueue<TestJob> queue = JobQueue.<TestJob>create();

      queue.add(new TestJob("apple", 5));
      queue.add(new TestJob("banana", 10));
      queue.add(new TestJob("cherry", 5));

      // The predicate picks by id prefix, so apple is taken ahead of the higher-priority banana.
      TestJob jobA = Ensure.notNull(queue.pull(new Predicate<TestJob>()
      {
        @Override
        public boolean apply(@Nullable TestJob input)
        {
          return Ensure.notNull(input).id().startsWith("a");
        }
      }));

      Assert.assertEquals("apple", jobA.id());
      Assert.assertEquals(2, queue.size());

      TestJob jobC = Ensure.notNull(queue.pull(new Predicate<TestJob>()
      {
        @Override
        public boolean apply(@Nullable TestJob input)
        {
          return Ensure.notNull(input).id().startsWith("c");
        }
      }));

      Assert.assertEquals("cherry", jobC.id());
      Assert.assertEquals(1, queue.size());
    }
  }

  public static <S extends Job> JobQueue<S> create()
  {
    return new JobQueue<S>(
      new Comparator<S>()
    {
      // Example: a as banana at 10 and b as apple at 5 give 5 - 10 = -5, so banana sorts first.
      @Override
      public int compare(S a, S b)
      {
        // sort in descending priority
        return b.priority() - a.priority();
      }

    }
    );
  }

  private final Comparator<T> _priorityComparer;
  private final LinkedList<T> _queue = new LinkedList<T>();

  private JobQueue(final Comparator<T> priorityComparer)
  {
    _priorityComparer = priorityComparer;
  }

  public void add(T job)
  {
    synchronized(_queue)
    {
      _queue.add(job);
      // A full stable sort on each add keeps first-in order among equal priorities, which
      // testOrder relies on for apple before cherry.
      Collections.sort(_queue, _priorityComparer);
    }
  }

  public boolean isEmpty()
  {
    synchronized(_queue)
    {
      return _queue.isEmpty();
    }
  }

  @Nullable
  public T peek()
  {
    synchronized(_queue)
    {
      return _queue.peekFirst();
    }
  }

  @Nullable
  public T pull()
  {
    synchronized(_queue)
    {
      // poll returns null on an empty queue rather than throwing.
      return _queue.poll();
    }
  }

  @Nullable
  public T pull(Predicate<T> select)
  {
    synchronized(_queue)
    {
      // take the first job in priority order that matches the predicate
      for(T job : _queue)
      {
        if (select.apply(job)) 
        {
          // The loop returns right after removing, so the iterator never advances over the changed
          // list.
          _queue.remove(job);
          return job;
        }
      }

      // Null when no job matches, including on an empty queue.
      return null;
    }
  }

  public boolean remove(T job)
  {
    // Rejects a null job. Removal matches by equals, which for the TestJob classes here is
    // identity.
    Ensure.notNull("job", job);
    synchronized(_queue)
    {
      return _queue.remove(job);
    }
  }

  public int size()
  {
    synchronized(_queue)
    {
      return _queue.size();
    }
  }
}
