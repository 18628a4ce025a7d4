/*
 * Implements the stack as a linked list of immutable nodes; push links a new node to the current
 * one, so older stacks are shared and stay valid. A single shared node with no rest is the empty
 * stack for every element type, and current and pop throw on it.
 */
package im.common.immutable;

import im.common.ProgramError;

import javax.annotation.Nullable;

/**
 * A stack that is never changed: push and pop give new stacks.
 */
public class ImmutableStack<T> {
    /**
     * The only node whose rest is null, so emptiness is decided by _rest and null values can still
     * be pushed and read back.
     */
    private static final ImmutableStack<?> _empty = new ImmutableStack<Object>(null, null);

    @SuppressWarnings("unchecked")
    public static <T> ImmutableStack<T> empty() {
        // The cast is harmless because the empty node holds no element of any type.
        return (ImmutableStack<T>) _empty;
    }

    @Nullable private final T _current;
    @Nullable private final ImmutableStack<T> _rest;

    private ImmutableStack(@Nullable T current, @Nullable ImmutableStack<T> rest) {
        _current = current;
        _rest = rest;
    }

    public T current() {
        if (_rest == null) {
            throw ProgramError.withMessage("The stack is empty");
        }
        return _current;
    }

    public ImmutableStack<T> pop() {
        if (_rest == null) {
            throw ProgramError.withMessage("The stack is empty");
        }
        return _rest;
    }

    public ImmutableStack<T> push(T value) {
        // Each push makes one node and copies nothing; the stack pushed onto is left as it was.
        return new ImmutableStack<>(value, this);
    }
}
