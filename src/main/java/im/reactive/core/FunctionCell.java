package im.reactive.core;

import im.common.Ensure;
import im.common.ProgramError;

import javax.annotation.Nullable;

/**
 * FunctionCell is a cell that contributes to the reactive dependency graph. It can produce a value based on the values
 * in its input cells.
 *
 * @param <T>
 *          Type of this cells value
 */
public abstract class FunctionCell<T> extends Cell<T> {
  /**
   * Constructor.
   *
   * @param inputs
   *          One or more cells that should drive this cell
   */
  protected FunctionCell(Cell<?>... inputs) {
    super(checkInputs(inputs));
    _name = null;
    for (final Cell<?> input : inputs)
      graph.connect(Ensure.notNull(input), this);
  }

  /**
   * Constructor. The cell is scheduled to fire once after it is connected.
   *
   * @param name
   *          Name used for display purposes
   * @param inputs
   *          One or more cells that should drive this cell
   */
  protected FunctionCell(String name, Cell<?>... inputs) {
    super(checkInputs(inputs));
    _name = name;
    for (final Cell<?> input : inputs)
      graph.connect(Ensure.notNull(input), this);
    graph.scheduleFire(this);
  }

  @Override
  public boolean hasValue() {
    return _value != null;
  }

  /**
   * Evaluate this cell. Use @reacted and @update when overriding this function.
   */
  protected abstract void evaluate();

  /**
   * @return Name of this cell for display purposes
   */
  @Override
  protected String name() {
    if (_name != null)
      return _name;
    return "FunctionCell";
  }

  /**
   * The graph calls this method when this cell should 'react'.
   *
   * @return true if this node fired, false otherwise.
   */
  @Override
  public boolean react() {
    _changed = false;
    evaluate();
    return _changed;
  }

  /**
   * Check if an input cell fired this cycle.
   *
   * @param input
   *          The input to check
   * @return true if the cell reacted this cycle, false otherwise.
   */
  protected boolean reacted(Cell<?> input) {
    return graph.reacted(input);
  }

  /**
   * Update this cell with a new value. This causes this cell to 'react'(fire), which causes dependent cells to react as
   * well.
   *
   * @param newValue
   *          The new value
   */
  protected void update(@Nullable T newValue) {
    _value = newValue;
    _changed = true;
  }

  /**
   * @return Value of this cell
   */
  @Override
  public T value() {
    return Ensure.notNull(_value);
  }

  private static Graph checkInputs(Cell<?>[] inputs) {
    if (inputs.length == 0)
      throw ProgramError.withMessage("There must be at least one input to the function");
    final Graph graph = inputs[0].graph;
    for (int i = 1; i < inputs.length; i++)
      if (inputs[i].graph != graph)
        throw ProgramError.withMessage("Input " + i + " is on a different graph");
    return graph;
  }

  @Nullable private final String _name;
  @Nullable private T _value;
  private boolean _changed;
}
