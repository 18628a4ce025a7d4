/*
 * Test cell that takes one input cell and, on each evaluation, sets that input's current value
 * into a future the test can read.
 */
package im.reactive.tests;

import im.common.threading.FutureValue;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;

public class TestCell<T> extends FunctionCell<T> {
    public TestCell(Cell<T> inputSource) {
        super(inputSource);
        _inputSource = inputSource;
    }

    @Override
    protected void evaluate() {
        input.set(_inputSource.value());
    }

    private final Cell<T> _inputSource;
    public FutureValue<T> input = FutureValue.create();

}
