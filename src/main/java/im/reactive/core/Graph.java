package im.reactive.core;

import im.common.Disposable;

/**
 * Graph is the core interface for the reactive dependency graph. It is used by cells to manage their connections and
 * exchanging values.
 */
public interface Graph extends Disposable {

  /**
   * Check if a cell reacted (has fired)
   *
   * @param cell
   *          Cell we're interested in
   * @return true if the cell reacted this cycle, false otherwise
   */
  boolean reacted(Cell<?> cell);

  /**
   * Create a typed variable cell without a name
   *
   * @param <T>
   *          Type of cell to create
   * @return A new VarCell
   */
  <T> VarCell<T> createVar();

  /**
   * Create a typed variable, with a name
   *
   * @param <T>
   *          Type of cell to create
   * @param name
   *          Name used for display purposes
   * @return A new VarCell
   */
  <T> VarCell<T> createVar(String name);

  /**
   * Create a typed variable, with an initial value
   *
   * @param <T>
   *          Type of cell to create
   * @param initialValue
   *          An initial value for the cell
   * @return A new VarCell
   */
  <T> VarCell<T> createVar(T initialValue);

  /**
   * Create a typed variable with a name and a starting value
   *
   * @param <T>
   *          Type of cell to create
   * @param name
   *          Name used for display purposes
   * @param initialValue
   *          An initial value for the cell
   * @return A new VarCell
   */
  <T> VarCell<T> createVar(String name, T initialValue);

  /**
   * Connect two nodes.
   *
   * @param fromCell
   *          Source node
   * @param toCell
   *          Target node
   */
  void connect(Cell<?> fromCell, Cell<?> toCell);

  void schedule(Runnable action);

  /**
   * Schedule a cell to react right away (a 'fire'). This will happen in the next evaluate cycle.
   *
   * @param cell
   *          Cell that should fire
   */
  public void scheduleFire(Cell<?> cell);

  /**
   * Start the reactive graph/processor. This will start the processing thread.
   */
  void start();

  void stop();

  /**
   * @return Current time
   */
  long time();
}
