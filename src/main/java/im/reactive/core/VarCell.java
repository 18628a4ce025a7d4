/*
 * A mutable input cell whose changes are applied in two steps. set and reset store a pending
 * value, mark the cell changed and ask the graph to schedule a fire. react later moves the pending
 * value into the current value. hasValue is false while the current value is null, and value then
 * fails through Ensure.notNull.
 */
package im.reactive.core;

import im.common.Ensure;

import javax.annotation.Nullable;

public class VarCell<T> extends Cell<T> {
    public static <T> VarCell<T> create(Graph graph) {
        return new VarCell<T>(graph, null, null);
    }

    public static <T> VarCell<T> create(Graph graph, String name) {
        return new VarCell<T>(graph, name, null);
    }

    public static <T> VarCell<T> create(Graph graph, String name, T initialValue) {
        return new VarCell<T>(graph, name, initialValue);
    }

    public static <T> VarCell<T> create(Graph graph, T initialValue) {
        return new VarCell<T>(graph, null, initialValue);
    }

    private VarCell(Graph graph, @Nullable String name, @Nullable T initialValue) {
        super(graph);
        _name = name;
        _value = initialValue;
    }

    @Override
    public boolean hasValue() {
        return _value != null;
    }

    @Override
    protected String name() {
        if (_name != null)
            return _name;

        return "VarCell";
    }

    @Override
    public boolean react() {
        // Returns false when nothing was scheduled since the last react, so extra fires change
        // nothing.
        if (!_changed)
            return false;

        _value = _newValue;
        _newValue = null;
        _changed = false;
        return true;
    }

    /**
     * Schedules null, so after the next react hasValue returns false.
     */
    public void reset() {
        scheduleSet(null);
    }

    private void scheduleSet(@Nullable T newValue) {
        // Overwrites any pending value not yet applied, so only the last set before react takes
        // effect.
        _newValue = newValue;
        _changed = true;
        graph.scheduleFire(this);
    }

    public void set(T newValue) {
        scheduleSet(newValue);
    }

    @Override
    public T value() {
        return Ensure.notNull(_value);
    }

    private boolean _changed;
    @Nullable private final String _name;
    @Nullable private T _newValue;
    @Nullable private T _value;
}
