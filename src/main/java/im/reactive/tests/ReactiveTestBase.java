/*
 * Gives each test a fresh single-threaded reactive graph, plus a collector cell that records its
 * source's value on each evaluation.
 */
package im.reactive.tests;

import im.common.Ensure;
import im.common.testing.TestBase;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;
import im.reactive.core.SingleThreadGraph;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactiveTestBase extends TestBase {
    protected interface Collector<T> {
        List<T> updates();
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // A new graph is made per test and closed in onTearDown before the base teardown runs.
        graph = SingleThreadGraph.create();
    }

    @Override
    protected void onTearDown() {
        graph.close();
        super.onTearDown();
    }

    protected <T> Collector<T> collect(Cell<T> source) {
        return new CollectorImpl<>(source);
    }

    /**
     * Passing the source to the FunctionCell constructor makes it an input, so updates are
     * appended in evaluation order.
     */
    private static class CollectorImpl<T> extends FunctionCell<T> implements Collector<T> {
        public CollectorImpl(Cell<T> source) {
            super(source);

            _source = source;
        }

        @Override
        protected void evaluate() {
            _updates.add(_source.value());
        }

        @Override
        public String toString() {
            return "Collector{source " + _source + "}";
        }

        @Override
        public List<T> updates() {
            // Returns the live list, so a reference a test already holds also shows later updates.
            return _updates;
        }

        private final Cell<T> _source;
        private final List<T> _updates = new ArrayList<>();
    }

    protected SingleThreadGraph graph = Ensure.nullValue();
}
