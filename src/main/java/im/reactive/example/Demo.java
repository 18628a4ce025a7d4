/*
 * Builds a graph with two integer inputs and a function cell summing them, and passes each cell to
 * TimeSeries.println under a label. It then starts the graph, changes both inputs, waits one
 * second and stops.
 */
package im.reactive.example;

import im.common.threading.ThreadEx;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;
import im.reactive.core.Graph;
import im.reactive.core.SingleThreadGraph;
import im.reactive.core.VarCell;
import im.reactive.timeseries.TimeSeries;

import org.junit.Test;

public class Demo {
    public static void main(String[] args) {
        final Graph graph = SingleThreadGraph.create();

        final VarCell<Integer> a = graph.createVar(5);
        final VarCell<Integer> b = graph.createVar(7);

        final Cell<Integer> sum = new FunctionCell<Integer>(a, b) {
            @Override
            protected void evaluate() {
                // Passes null to update when either input lacks a value, rather than calling
                // value(), which fails on null.
                if (a.hasValue() && b.hasValue())
                    update(a.value() + b.value());
                else
                    update(null);
            }
        };

        TimeSeries.println("a", a);
        TimeSeries.println("b", b);
        TimeSeries.println("sum", sum);

        graph.start();

        a.set(10);
        b.set(20);

        // set only schedules changes, so the pause gives the started graph time to react before
        // stop.
        ThreadEx.sleep(1000);

        graph.stop();
    }

    public static class DemoTests {
        @Test
        public void testForCoverage() {
            new Demo();
        }
    }
}
