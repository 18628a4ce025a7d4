package im.reactive.core;

import im.common.logs.Log;
import im.common.logs.Logger;

/**
 * Cell is a base class for all nodes in the reactive dependency graph.
 *
 * @param <T>
 *          Type of this cells value
 */
public abstract class Cell<T> {
  public Graph graph;

  /**
   * Constructor.
   *
   * @param graph
   *          The graph this cell belongs to
   */
  protected Cell(Graph graph) {
    this.graph = graph;
  }

  /**
   * Connect to another cell
   *
   * @param toCell
   *          Target to connect to
   */
  public void connectTo(Cell<?> toCell) {
    graph.connect(this, toCell);
  }

  /**
   * @return true if this cell holds a value
   */
  public abstract boolean hasValue();

  /**
   * @return Name of this cell for display purposes
   */
  protected String name() {
    return "Cell";
  }

  /**
   * The graph calls this method when this cell should 'react'.
   *
   * @return true if this node fired, false otherwise.
   */
  public abstract boolean react();

  @Override
  public String toString() {
    if (hasValue())
      return name() + "{" + value() + "}";
    return name() + "{null}";
  }

  /**
   * @return Value of this cell
   */
  public abstract T value();

  protected static final Logger _log = Log.loggerFor("reactive");
}
