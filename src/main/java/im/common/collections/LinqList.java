/*
 * Puts arrays, collections, lists and arbitrary iterables behind one abstract Iterable type. It
 * offers chainable queries (select, where, skip, take, touch) and terminal operations (aggregate,
 * count, first, last, conversions to arrays, lists, observables and text). The base class
 * implements each operation through iterator() alone. Each wrapper subclass overrides what its
 * source can answer directly, such as count from size or skip from subList. The query methods
 * return views that re-read the source on every iteration, so later changes to the source show
 * through, and load() is the way to snapshot the current elements.
 */
package im.common.collections;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import im.common.Ensure;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.functions.Tuple;
import im.common.rx.Observable;
import im.common.rx.Scheduler;
import im.common.testing.TestBase;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public abstract class LinqList<T> implements Iterable<T> {

    /**
     * Backed by the given array without copying, so later writes to the array are visible. count,
     * first and last index the array instead of walking an iterator.
     */
    private static class ArrayWrapper<T> extends LinqList<T> {
        private final T[] _theArray;

        // @formatter:off
        public
        ArrayWrapper(T[] theArray) {
            _theArray = theArray;
        }
        // @formatter:on

        @Override public int
        count() {
            return _theArray.length;
        }

        @Override public T
        first() {
            // On an empty array this index throws ArrayIndexOutOfBoundsException before Ensure is
            // reached.
            return Ensure.notNull(_theArray[0]);
        }

        @Override public boolean
        isEmpty() {
            return _theArray.length == 0;
        }

        @Override public Iterator<T>
        iterator() {
            return Ensure.notNull(Iterators.forArray(_theArray));
        }

        @Override public T
        last() {
            return Ensure.notNull(_theArray[_theArray.length - 1]);
        }

        @Override public LinqList<T>
        load() {
            // load copies the array, so the new list no longer sees writes made to the original.
            return new ArrayWrapper<>(Ensure.notNull(Arrays.copyOf(_theArray, _theArray.length)));
        }

        @Override public T[]
        toArray(Class<T> type) {
            // Returns the backing array itself and does not use type, so writing to the result
            // changes this list.
            return _theArray;
        }

        @Override public List<T>
        toList() {
            return ArrayEx.toList(_theArray);
        }
    }

    /**
     * Answers count and isEmpty from the collection's size. skip and take past the end are settled
     * without building a wrapper.
     */
    private static class CollectionWrapper<T, S extends Collection<T>> extends IterableWrapper<T, S> {

        // @formatter:off
        public
        CollectionWrapper(S underlying) {
            super(underlying);
        }
        // @formatter:on

        @Override public int
        count() {
            return _underlying.size();
        }

        @Override public boolean
        isEmpty() {
            return _underlying.isEmpty();
        }

        // @formatter:off
        @Override public LinqList<T>
        skip(int n) {
            // Skipping at least as many items as the collection holds returns the shared empty
            // list; five items with skip(5) give empty(). This result is fixed when skip is
            // called, while the super.skip path stays a live view.
            if (n >= count()) {
                return empty();
            }

            return super.skip(n);
        }
        // @formatter:on

        // @formatter:off
        @Override public LinqList<T>
        take(int n) {
            if (n >= count()) {
                // Taking at least count() items returns this same wrapper, so the result keeps
                // following the collection rather than holding a copy.
                return this;
            }

            return super.take(n);
        }
        // @formatter:on

        @Override public T[]
        toArray(Class<T> type) {
            int count = count();
            // The array is sized once from count() and filled from one iterator pass. The iterator
            // must therefore yield at least count() elements.
            T[] array = Ensure.notNull((T[]) Array.newInstance(type, count));

            Iterator<T> iter = iterator();
            for (int i = 0; i < count; ++i) {
                array[i] = iter.next();
            }

            return array;
        }
    }

    /**
     * Base wrapper that only forwards iteration to the Iterable. Every other operation uses
     * LinqList's generic implementations, which walk the iterator.
     */
    private static class IterableWrapper<T, S extends Iterable<T>> extends LinqList<T> {
        protected final S _underlying;

        // @formatter:off
        public
        IterableWrapper(S underlying) {
            _underlying = underlying;
        }
        // @formatter:on

        @Override public Iterator<T>
        iterator() {
            return Ensure.notNull(_underlying.iterator());
        }

        @Override public LinqList<T>
        load() {
            // Snapshots the current elements into a fresh list. Because toNewList returns a List,
            // this resolves to wrapping(List) and so to a ListWrapper.
            return wrapping(ListEx.toNewList(_underlying));
        }

        @Override public List<T>
        toList() {
            // ListEx.toList hands back the source itself when it is already a List and a new copy
            // otherwise.
            return ListEx.toList(_underlying);
        }
    }

    /**
     * Adds indexed first and last, a select built on Guava's Lists.transform, and skip through
     * subList, so none of these walk the list.
     */
    private static class ListWrapper<T> extends CollectionWrapper<T, List<T>> {
        public ListWrapper(List<T> underlying) {
            super(underlying);
        }

        @Override public T
        first() {
            return Ensure.notNull(_underlying.get(0));
        }

        @Override public T
        last() {
            return Ensure.notNull(_underlying.get(_underlying.size() - 1));
        }

        // @formatter:off
        @Override public <TOther> LinqList<TOther>
        select(Functions.Func1<T, TOther> theFunction) {
            // Lists.transform is a lazy view that applies the function again on every access and
            // caches no results.
            return wrapping(Ensure.notNull(Lists.transform(_underlying, theFunction)));
        }
        // @formatter:on

        @Override public LinqList<T>
        skip(int n) {
            if (n <= 0) {
                return this;
            }

            int max = _underlying.size();
            if (n >= max) {
                return empty();
            }

            // subList is a live view of the list; for nine elements, skip(1) gives subList(1, 9)
            // with eight elements.
            return wrapping(Ensure.notNull(_underlying.subList(n, max)));
        }

        @Override public List<T>
        toList() {
            // The list is wrapped read-only, not copied, so callers see later changes to the
            // underlying list but cannot make them through this result.
            return ListEx.readOnly(_underlying);
        }
    }

    /**
     * Maps each element only when next is called, so the function runs once per element on each
     * pass and never ahead of the caller.
     */
    private static class SelectingIterator<T, TOther> implements Iterator<TOther> {
        private final Functions.Func1<T, TOther> _theFunction;
        private final Iterator<T> _underlying;

        public
        SelectingIterator(Iterator<T> iterator, Functions.Func1<T, TOther> theFunction) {
            _underlying = iterator;
            _theFunction = theFunction;
        }

        @Override public boolean
        hasNext() {
            return _underlying.hasNext();
        }

        @Override public TOther
        next() {
            // A null source element is rejected before the function sees it.
            return _theFunction.apply(Ensure.notNull(_underlying.next()));
        }

        @Override public void
        remove() {
            throw ProgramError.withMessage("deleting from iterators is an abomination");
        }
    }

    /**
     * Lazy projection. count forwards to the source, so counting never runs the function.
     */
    private static class Selector<T, TOther> extends LinqList<TOther> {
        private final Functions.Func1<T, TOther> _theFunction;
        private final LinqList<T> _underlying;

        // @formatter:off
        public
        Selector(LinqList<T> underlying, Functions.Func1<T, TOther> theFunction) {
            _underlying = underlying;
            _theFunction = theFunction;
        }
        // @formatter:on

        @Override public int
        count() {
            return _underlying.count();
        }

        // @formatter:off
        @Override public Iterator<TOther>
        iterator() {
            return new SelectingIterator<T, TOther>(Ensure.notNull(_underlying.iterator()), _theFunction);
        }
        // @formatter:on
    }

    private static class SkipIterable<T> extends LinqList<T> {
        private final int _n;
        private final LinqList<T> _underlying;

        /**
         * Nested skips are merged into one: skip(1).skip(2) becomes a single SkipIterable over the
         * original list with n = 3. testSkipTwice checks this and gets "3, 4, 5".
         */
        public static <T> SkipIterable<T>
        wrap(LinqList<T> list, int n) {
            if (list instanceof SkipIterable) {
                SkipIterable<T> skipList = (SkipIterable<T>) list;
                return new SkipIterable<>(skipList._underlying, skipList._n + n);
            }

            return new SkipIterable<>(list, n);
        }

        private
        SkipIterable(LinqList<T> underlying, int n) {
            _underlying = underlying;
            _n = n;
        }

        // @formatter:off
        @Override    public Iterator<T>
        iterator() {
            final Iterator<T> underlyingIterator = _underlying.iterator();

            // When the source is shorter than _n, advancing stops early and leaves an exhausted
            // iterator instead of throwing.
            for (int i = 0; i < _n; ++i) {
                if (!underlyingIterator.hasNext()) {
                    break;
                }

                underlyingIterator.next();
            }

            return new Iterator<T>() {
                @Override public boolean
                hasNext() {
                    return underlyingIterator.hasNext();
                }

                @Override public @Nullable T
                next() {
                    return underlyingIterator.next();
                }

                @Override public void
                remove() {
                    // Unlike the other iterators in this file, removal is passed on to the source
                    // iterator.
                    underlyingIterator.remove();
                }
            };
        }
        // @formatter:on
    }

    public static class Tests extends TestBase {
        @Test public void
        testAverage() {
            LinqList<Integer> source = LinqList.fromArray(new Integer[] { 1, 2, 4, 5, 8 });
            Double average = source.aggregate(
                    Tuple.from(0, 0),
                    new Functions.Func2<Tuple<Integer, Integer>, Integer, Tuple<Integer, Integer>>() {
                        @Override public Tuple<Integer, Integer>
                        run(Tuple<Integer, Integer> state, Integer item) {
                            // The state is (sum, count). For 1, 2, 4, 5 and 8 it ends at (20, 5),
                            // and the output selector gives 20 / 5 = 4.0.
                            return Tuple.from(state.first() + item, state.second() + 1);
                        }
                    },
                    new Functions.Func1<Tuple<Integer, Integer>, Double>() {
                        @Override public Double
                        apply(Tuple<Integer, Integer> state) {
                            return state.first().doubleValue() / state.second().doubleValue();
                        }
                    });

            assertEquals((Double) 4.0, (Double) average.doubleValue());
        }

        @Test public void
        testLast() {
            assertEquals((Integer) 1, LinqList.fromArray(new Integer[] { 1 }).last());
            assertEquals((Integer) 3, LinqList.fromArray(new Integer[] { 1, 2, 3 }).last());

            expectException("An empty iteration has no last element", Exception.class, new Code() {
                @Override public void
                run() throws Throwable {
                    LinqList.empty().last();
                }
            });
        }

        @Test public void
        testSkipTakeWhereSelect() {
            LinqList<Integer> source = LinqList.fromArray(new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });

            // skip(1) gives 1..8, take(7) gives 1..7, the even filter leaves 2, 4 and 6, and
            // select wraps each value in angle brackets.
            String result =  source.skip(1).take(7).where(new Predicate<Integer>() {
                @Override public boolean
                apply(Integer input) {
                    return (input % 2) == 0;
                }
            }).select(new Functions.Func1<Integer, String>() {
                @Override public String
                apply(Integer input) {
                    return "<" + input + ">";
                }
            }).toString();

            assertEquals("<2>, <4>, <6>", result);
        }

        @Test public void
        testSkipTwice() {
            assertEquals("3, 4, 5", LinqList.fromArray(new Integer[] { 0, 1, 2, 3, 4, 5 }).skip(1).skip(2).toString());
        }
    }

    /**
     * One shared instance serves every element type. The unchecked cast in empty() holds because
     * the list has no elements.
     */
    private static LinqList<?> _empty = wrapping(ListEx.empty());
    public static <T> LinqList<T>
    empty() {
        return (LinqList<T>) _empty;
    }

    // @formatter:off
    public static <T> LinqList<T>
    fromArray(T[] theArray) {
        return new ArrayWrapper<>(theArray);
    }
    // @formatter:on

    // @formatter:off
    public static <T> LinqList<T>
    wrapping(Collection<T> underlying) {
        return new CollectionWrapper<>(underlying);
    }
    // @formatter:on

    // @formatter:off
    public static <T> LinqList<T>
    wrapping(Iterable<T> underlying) {
        return new IterableWrapper<>(underlying);
    }
    // @formatter:on

    // @formatter:off
    public static <T> LinqList<T>
    wrapping(final Lazy<? extends Iterable<T>> underlying) {
        return new IterableWrapper<>(new Iterable<T>() {
            @Override public Iterator<T>
            iterator() {
                return Ensure.notNull(underlying.value().iterator());
            }
        });
    }
    // @formatter:on

    // @formatter:off
    public static <T> LinqList<T>
    wrapping(List<T> underlying) {
        return new ListWrapper<>(underlying);
    }
    // @formatter:on

    public <TOutput> TOutput
    aggregate(TOutput initial, Functions.Func2<TOutput, T, TOutput> step) {
        // With the identity function as output selector, the final state is itself the result.
        return aggregate(initial, step, Functions.<TOutput>identity());
    }

    // @formatter:off
    public <TState, TOutput> TOutput
    aggregate(TState initial, Functions.Func2<TState, T, TState> step, Functions.Func1<TState, TOutput> outputSelector) {
        // @formatter:on

        TState state = initial;

        for (T item : this) {
            // The step receives the running state and each item in iteration order; a null item
            // fails here.
            state = step.run(state, Ensure.notNull(item));
        }

        return outputSelector.apply(state);
    }

    public int
    count() {
        int n = 0;

        // Walks the whole iterator, so this fallback costs one full pass. The array and collection
        // wrappers override it with a direct length or size.
        Iterator<T> iter = iterator();

        while (iter.hasNext()) {
            ++n;
            iter.next();
        }

        return n;
    }

    // @formatter:off
    public void
    each(Actions.Action1<T> action) {
        for (T value : this) {
            action.run(Ensure.notNull(value));
        }
    }
    // @formatter:on

    public T
    first() {
        // On an empty list, iterator().next() throws before Ensure is reached.
        return Ensure.notNull(iterator().next());
    }

    public boolean
    isEmpty() {
        return !iterator().hasNext();
    }

    public T
    last() {
        Iterator<T> iter = iterator();

        T item;

        // The do-while calls next at least once, so an empty list throws, as testLast expects,
        // instead of returning null.
        do {
            item = iter.next();
        } while (iter.hasNext());

        return Ensure.notNull(item);
    }

    public LinqList<T>
    load() {
        return wrapping(ListEx.toNewList(this));
    }

    // @formatter:off
    public <TOther> LinqList<TOther>
    select(Functions.Func1<T, TOther> theFunction) {
        return new Selector<>(this, theFunction);
    }
    // @formatter:on

    public LinqList<T>
    skip(int n) {
        if (n <= 0) {
            return this;
        }

        // An n of zero or below returns this list unchanged, so negative counts act as zero.
        return SkipIterable.wrap(this, n);
    }

    public LinqList<T>
    take(int n) {
        // Iterables.limit is a lazy view that stops after n elements; Guava rejects a negative n.
        return wrapping(Ensure.notNull(Iterables.limit(this, n)));
    }

    public T[]
    toArray(Class<T> type) {
        // Goes through toList, which may first copy the elements into a new list before the array
        // is built.
        return ListEx.toArray(toList(), type);
    }

    public List<T>
    toList() {
        return ListEx.toList(this);
    }

    public Observable<T>
    toObservable() {
        return Observable.fromIterable(this);
    }

    public Observable<T>
    toObservable(Scheduler scheduler) {
        return Observable.fromIterable(this, scheduler);
    }

    @Override public String
    toString() {
        return IterableEx.toString(this);
    }

    public String
    toString(int maximumItems) {
        return IterableEx.toString(this, maximumItems);
    }

    public String
    toString(String delimiter) {
        return IterableEx.toString(this, delimiter);
    }

    // @formatter:off
    public String
    toString(String delimiter, int maximumItems) {
        // @formatter:on

        return IterableEx.toString(this, delimiter, maximumItems);
    }

    // @formatter:off
    public LinqList<T>
    touch(final Actions.Action1<T> action) {
        // The action runs for each element as it passes during every iteration, not when touch is
        // called. count on the result does not run it, because Selector forwards count.
        return new Selector<>(this, new Functions.Func1<T, T>() {
            @Override public T
            apply(T input) {
                action.run(input);
                return input;
            }
        });
    }
    // @formatter:on

    public LinqList<T>
    where(Predicate<? super T> predicate) {
        // Iterables.filter is a lazy view that re-tests every element on each pass. The result is
        // a plain iterable, so count and isEmpty walk it.
        return wrapping(Ensure.notNull(Iterables.filter(this, predicate)));
    }
}
