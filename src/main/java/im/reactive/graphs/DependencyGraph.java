/*
 * Declares a generic directed graph of nodes with edge editing, dependent lookup and a
 * dependencies-first walk.
 */
package im.reactive.graphs;

import im.common.collections.LinqList;

public interface DependencyGraph<T> {
    void addEdge(T fromNode, T toNode);

    void addNode(T node);

    LinqList<T> getDependents(T node);

    void removeEdge(T fromNode, T toNode);

    void removeNode(T node);

    /**
     * Visit nodes in topological order (dependencies first).
     */
    LinqList<Node<T>> walk();
}
