/*
 * A vertex in a walked order, paired with the vertices that directly depend on it.
 */
package im.reactive.graphs;

import im.common.collections.LinqList;

public interface Node<T> {
    T current();

    LinqList<T> dependents();
}
