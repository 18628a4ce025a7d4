package im.reactive.core;

import im.reactive.tests.ReactiveTestBase;

import org.junit.Test;

/**
 * UnitCell is a special type of cell that does not hold a value. This is typically used for cells that are constructed
 * only to trigger events.
 */
public abstract class UnitCell extends Cell<Unit> {

  public static class Tests extends ReactiveTestBase {

    @Test
    public void testUnitCell() {
      final UnitCell unit = new UnitCell(graph) {
        @Override
        public boolean react() {
          return true;
        }
      };
      assertTrue(unit.react());
      assertFalse(unit.hasValue());
      assertTrue(Unit.instance == unit.value());
    }
  }

  /**
   * Constructor.
   *
   * @param graph
   *          The graph this cell belongs to
   */
  protected UnitCell(Graph graph) {
    super(graph);
  }

  /**
   * @return false
   * @see im.reactive.core.Cell#hasValue()
   */
  @Override
  public boolean hasValue() {
    return false;
  }

  /**
   * @return Unit.instance
   * @see im.reactive.core.Cell#value()
   */
  @Override
  public Unit value() {
    return Unit.instance;
  }
}
