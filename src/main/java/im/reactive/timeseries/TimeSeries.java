/*
 * Builds derived reactive cells from existing ones: each factory returns an anonymous FunctionCell
 * over its inputs, whose evaluate method computes a new value and publishes it with update. Format
 * and map set their output to null whenever their input has no value. Merge queues values from
 * inputs that reacted and releases them one per evaluation. Println only prints, on each
 * evaluation.
 */
package im.reactive.timeseries;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Functions;
import im.common.testing.TestBase;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;
import im.reactive.core.Graph;
import im.reactive.core.SingleThreadGraph;
import im.reactive.core.Unit;

import java.util.ArrayDeque;

import org.junit.Test;

public class TimeSeries {
    public static Cell<String> format(final Cell<?> cell, String format) {
        return new FunctionCell<String>(cell) {
            @Override
            protected void evaluate() {
                if (cell.hasValue()) {
                    update(String.format(format, cell.value()));
                }
                else {
                    update(null);
                }
            }
        };
    }

    public static <TIn, TOut> Cell<TOut> map(Cell<TIn> input, final Functions.Func1<TIn, TOut> function) {
        return new FunctionCell<TOut>(input) {
            @Override
            protected void evaluate() {
                if (input.hasValue()) {
                    update(function.apply(input.value()));
                }
                else {
                    update(null);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T> Cell<T> merge(final Cell<T>... inputs) {
        // With no inputs this fails at once, and with one input it returns that cell itself
        // instead of wrapping it.
        if (inputs.length == 0) {
            throw ProgramError.withMessage("There were no inputs to merge");
        }
        if (inputs.length == 1) {
            return Ensure.notNull(inputs[0]);
        }

        return new FunctionCell<T>(inputs) {
            // Holds values from inputs that reacted in the same evaluation; if two inputs react
            // together, one is emitted now and the other on the rescheduled fire.
            ArrayDeque<T> buffer = new ArrayDeque<>();

            @Override
            protected void evaluate() {
                for (Cell<T> input : inputs) {
                    if (reacted(Ensure.notNull(input))) {
                        buffer.add(input.value());
                    }
                }
                // Emit one buffered value per evaluation and fire again while more are pending
                T value = buffer.poll();
                // A null poll means the buffer was empty, so the output keeps its previous value.
                if (value != null) {
                    update(value);
                }
                if (!buffer.isEmpty()) {
                    graph.scheduleFire(this);
                }
            }
        };
    }

    public static <T> Cell<T> merge(Cell<T> input1, Cell<T> input2) {
        @SuppressWarnings("unchecked")
        Cell<T>[] inputs = new Cell[] { input1, input2 };
        return merge(inputs);
    }

    public static void println(String label, Cell<?> cell) {
        new FunctionCell<Unit>(cell) {
            @Override
            protected void evaluate() {
                // Prints the cell object itself, so the text shown comes from its toString.
                System.out.println(label + ": " + cell);
            }
        };
    }

    public static class Tests extends TestBase {
        @Test
        public void testPrintln() {
            Graph graph = SingleThreadGraph.create();
            Cell<Integer> value = graph.createVar(5);
            TimeSeries.println("value", value);
        }
    }

    private TimeSeries() {
    }
}
