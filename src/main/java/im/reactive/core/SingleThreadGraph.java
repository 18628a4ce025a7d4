/*
 * Runs a reactive graph on one dedicated processor thread. Callers on any thread enqueue work
 * through connect, scheduleFire or schedule, each of which adds a Runnable to a lock-guarded task
 * list and notifies the thread. The thread takes the whole list as one batch, clears the dirty set
 * and runs the tasks, which add edges or mark cells dirty. It then walks the dependency graph,
 * calls react on dirty cells and marks the dependents of cells that fired. Work queued before
 * start waits in the list until start launches the thread.
 */
package im.reactive.core;

import im.common.ProgramError;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.threading.ThreadEx;
import im.common.threading.Wait;
import im.common.time.Clock;
import im.reactive.graphs.DependencyGraph;
import im.reactive.graphs.Node;
import im.reactive.graphs.SimpleDependencyGraph;
import im.reactive.tests.ReactiveTestBase;
import im.reactive.tests.TestCell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * SingleThreadGraph is a simple implementation of the Graph interface. All updates are processed on a single processor
 * thread, resulting in good behaviour regarding order of updates in the graph.
 */
public class SingleThreadGraph implements Graph {

  public static class Tests extends ReactiveTestBase {

    @Test
    public void testSimpleGraph() {
      final VarCell<Integer> a = graph.createVar("a", 3);
      final VarCell<Integer> b = graph.createVar("b", 5);
      final Cell<Integer> sum = new FunctionCell<Integer>("sum", a, b) {
        @Override
        protected void evaluate() {
          _log.info("update sum to " + a.value() + " + " + b.value());
          update(a.value() + b.value());
        }
      };
      final Collector<Integer> collector = collect(sum);
      // The sum cell's constructor already queued its two connections and one fire, so the first
      // batch after start produces 8; each later set adds one more update, giving 8, 9 and 11.
      graph.start();
      graph.waitForIdle();
      a.set(4);
      graph.waitForIdle();
      b.set(7);
      graph.waitForIdle();
      graph.stop();
      assertEquals(3, collector.updates().size());
      assertEquals(Integer.valueOf(8), collector.updates().get(0));
      assertEquals(Integer.valueOf(9), collector.updates().get(1));
      assertEquals(Integer.valueOf(11), collector.updates().get(2));
    }

    @Test
    public void testVarCellUpdate() {
      final VarCell<String> someValue = graph.createVar("hello");
      final TestCell<String> tester = new TestCell<String>(someValue);
      graph.start();
      someValue.set("goodbye");
      assertEquals("goodbye", tester.input.get());
    }

    @Test
    public void testWaitForIdleWaitsForTheGraph() {
      final VarCell<Integer> a = graph.createVar("a", 1);
      final Cell<Integer> slow = new FunctionCell<Integer>("slow", a) {
        @Override
        protected void evaluate() {
          // The sleep makes the batch run long, so the following waitForIdle passes only because
          // it also waits for the busy flag, not just for an empty task list.
          ThreadEx.sleep(500);
          update(a.value());
        }
      };
      graph.start();
      graph.waitForIdle();
      a.set(2);
      graph.waitForIdle();
      assertEquals(Integer.valueOf(2), slow.value());
    }
  }

  private class Processor extends Thread {

    private class CellRunnable implements Runnable {
      public CellRunnable(Cell<?> cell) {
        _cell = cell;
      }

      @Override
      public void run() {
        _log.info("Marking cell " + _cell + " as dirty");
        // Runs on the processor thread after the dirty set has been cleared for the batch, so the
        // mark counts in this batch's traversal.
        _dirtyCells.add(_cell);
      }

      @Override
      public String toString() {
        return "CellRunnable{" + _cell + "}";
      }

      private final Cell<?> _cell;
    }

    public void doStop() {
      Log.info("doStop");
      // Clearing the flag before the interrupt makes the loop exit once the wait is interrupted
      // instead of waiting again; the call then polls until the processor thread has ended.
      _active = false;
      interrupt();
      Wait.forTrue(new Functions.Func<Boolean>() {
        @Override
        public Boolean run() {
          return !_processor.isAlive();
        }
      });
    }

    private boolean isDirty(Cell<?> cell) {
      return _dirtyCells.contains(cell);
    }

    @Override
    public void run() {
      _log.info("run enter");
      while (_active) {
        try {
          _log.info("runner - lock");
          List<Runnable> tasks;
          synchronized (_lockObject) {
            if (_tasks.isEmpty()) {
              _log.info("runner - wait");
              _lockObject.wait();
              _log.info("runner - wait done");
            }
            // Rechecked after waking, because wait can return with the list still empty; continue
            // also rechecks _active.
            if (_tasks.isEmpty()) {
              continue;
            }
            // The batch is copied, the list cleared and _busy set in one locked block, so
            // waitForIdle never sees an empty list while a batch is in flight; tasks then run
            // outside the lock, and anything they schedule lands in the next batch.
            tasks = new ArrayList<Runnable>(_tasks);
            _tasks.clear();
            _busy = true;
          }
          _log.info("Processing " + tasks.size() + " tasks:");
          for (int i = 0; i < tasks.size(); i++) {
            Log.info("  Task[" + i + "] " + tasks.get(i));
          }
          // Dirty marks from the previous batch are dropped before this batch's tasks add new
          // ones.
          _dirtyCells.clear();
          for (final Runnable action : tasks) {
            action.run();
          }
          traverseGraph();
          synchronized (_lockObject) {
            _busy = false;
          }
        } catch (final InterruptedException theException) {
        }
      }
      _log.info("run leave");
    }

    public void schedule(Cell<?> cell) {
      schedule(new CellRunnable(cell));
    }

    public void schedule(Runnable runnable) {
      _log.info("schedule - lock");
      synchronized (_lockObject) {
        _tasks.add(runnable);
        _log.info("schedule - task list has " + _tasks.size() + " items");
        _log.info("schedule - notify");
        _lockObject.notify();
        _log.info("schedule - notify done");
      }
    }

    private void traverseGraph() {
      _log.info("Traversing graph. dirty cells count = " + _dirtyCells.size());
      final LinqList<Node<Cell<?>>> order = _dependencyGraph.walk();
      // Nodes are visited once, in the order walk returns; a dependent marked dirty here is
      // reacted in this pass only if it comes later in that order.
      for (final Node<Cell<?>> node : order) {
        final Cell<?> current = node.current();
        _log.info("Looking at node " + current);
        if (_dirtyCells.contains(current)) {
          _log.info("Node is dirty");
          final boolean reacted = node.current().react();
          _log.info("react returned " + reacted);
          // A cell that ran but returned false does not dirty its dependents, so the change stops
          // spreading there.
          if (reacted) {
            for (final Cell<?> dependent : node.dependents()) {
              _dirtyCells.add(dependent);
            }
          }
        }
      }
      _log.info("Traverse complete");
    }

    public void waitForIdle() {
      Wait.forTrue(new Functions.Func<Boolean>() {
        @Override
        public Boolean run() {
          synchronized (_lockObject) {
            return _tasks.isEmpty() && !_busy;
          }
        }
      });
    }

    private boolean _active = true;
    private boolean _busy;
    private final Set<Cell<?>> _dirtyCells = new HashSet<Cell<?>>();
    Object _lockObject = new Object();
    List<Runnable> _tasks = new ArrayList<Runnable>();
  }

  public static SingleThreadGraph create() {
    return new SingleThreadGraph();
  }

  private SingleThreadGraph() {
  }

  @Override
  public void close() {
    stop();
  }

  @Override
  public void connect(Cell<?> fromCell, Cell<?> toCell) {
    if (fromCell.graph != this)
      throw ProgramError.withMessage("fromCell does not belong to this graph");
    if (toCell.graph != this)
      throw ProgramError.withMessage("toCell does not belong to this graph");
    if (fromCell == toCell)
      throw ProgramError.withMessage("You cannot connect a node with itself");
    // The nodes and edge are added on the processor thread, the same thread that traverses the
    // dependency graph, so connections made before start take effect in the first batch.
    _processor.schedule(new Runnable() {
      @Override
      public void run() {
        _dependencyGraph.addNode(fromCell);
        _dependencyGraph.addNode(toCell);
        _dependencyGraph.addEdge(fromCell, toCell);
      }

      @Override
      public String toString() {
        return "Connect{fromCell " + fromCell + ", toCell " + toCell + "}";
      }
    });
  }

  /**
   * @see im.reactive.core.Graph#createVar()
   */
  @Override
  public <T> VarCell<T> createVar() {
    return VarCell.create(this);
  }

  /**
   * @see im.reactive.core.Graph#createVar(String)
   */
  @Override
  public <T> VarCell<T> createVar(String name) {
    return VarCell.create(this, name);
  }

  /**
   * @see im.reactive.core.Graph#createVar(String, Object)
   */
  @Override
  public <T> VarCell<T> createVar(String name, T initialValue) {
    return VarCell.create(this, name, initialValue);
  }

  /**
   * @see im.reactive.core.Graph#createVar(Object)
   */
  @Override
  public <T> VarCell<T> createVar(T initialValue) {
    return VarCell.create(this, initialValue);
  }

  @Override
  public boolean reacted(Cell<?> cell) {
    // Answers from this batch's dirty set, which holds cells scheduled directly and dependents of
    // cells that fired, whether or not the cell's own react returned true; it is read without the
    // lock, as happens when a cell checks its inputs during react on the processor thread.
    return _processor.isDirty(cell);
  }

  @Override
  public void schedule(Runnable runnable) {
    _processor.schedule(runnable);
  }

  @Override
  public void scheduleFire(Cell<?> cell) {
    _log.info("scheduleFire " + cell);
    if (cell.graph != this)
      throw ProgramError.withMessage("Cell belongs to a different graph");
    // The graph check runs on the calling thread, so a cell from another graph fails here rather
    // than inside the processor.
    _processor.schedule(cell);
  }

  @Override
  public void start() {
    _processor.start();
  }

  @Override
  public void stop() {
    _processor.doStop();
  }

  @Override
  public long time() {
    return Clock.utcTimeInMillis();
  }

  public void waitForIdle() {
    _processor.waitForIdle();
  }

  protected static final Logger _log = Log.loggerFor("reactive");
  private final DependencyGraph<Cell<?>> _dependencyGraph = new SimpleDependencyGraph<Cell<?>>();
  private final Processor _processor = new Processor();

}
