/*
 * Keeps a set of vertices and a list of directed edges, and caches a topological order as Node
 * entries, each pairing a vertex with its direct dependents. Changing an edge or removing a vertex
 * clears the cache, and walk and topologicalOrder rebuild it on demand. addEdge runs the ordering
 * on a copy of the edges first, so a cycle throws ProgramError before the stored edges change.
 * Edge endpoints are compared by identity (==), while the vertex set uses equals and hashCode.
 */
package im.reactive.graphs;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.CollectionEx;
import im.common.collections.IterableEx;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.Test;

public class SimpleDependencyGraph<T> implements DependencyGraph<T> {
    @Override
    public void addEdge(T fromVertex, T toVertex) {
        // Required because computeTopologicalOrder returns at once while an order is cached, which
        // would skip the cycle check.
        _order = null;

        // A copy, so a ProgramError for a cycle leaves _edges unchanged; the cache stays cleared
        // and is rebuilt from the old edges on the next walk.
        final List<Edge<T>> newEdges = new ArrayList<>(_edges);
        newEdges.add(new Edge<T>(fromVertex, toVertex));

        // Check the new edge does not make the graph cyclical.
        computeTopologicalOrder(newEdges);

        // All good.  Save the updated set of edges.
        _edges = newEdges;
    }

    @Override
    public void addNode(T node) {
        // A new vertex has no edges yet, so it can be appended to a cached order without a
        // rebuild; adding an existing vertex changes nothing.
        if (_vertices.add(node)) {
            if (_order != null)
                _order.add(new NodeImpl<T>(node, LinqList.<T>empty()));
        }
    }

    /**
     * Computes Kahn's order over the given edges and stores it in _order. For a->b, b->c, a->c,
     * pass one finds only a free, places it and removes both of its edges. Pass two frees b and
     * removes b->c, pass three places c, and pass four finds S and edges empty and stores [a, b,
     * c].
     */
    private void computeTopologicalOrder(List<Edge<T>> edgesToUse) {
        if (_order != null)
            return;

        final Set<T> vertices = new HashSet<>(_vertices);
        final List<Edge<T>> edges = new ArrayList<>(edgesToUse);

        final List<Node<T>> L = new ArrayList<>();
        final Set<T> S = new HashSet<>();

        // L <- Empty list that will contain the sorted elements
        // S <- Set of all nodes with no incoming edges

        // while S is non-empty do
        //     remove a node n from S
        //     add n to tail of L
        //     for each node m with an edge e from n to m do
        //         remove edge e from the graph
        //         if m has no other incoming edges then
        //             insert m into S

        // if graph has edges then
        //     return error (graph has at least one cycle)
        // else
        //     return L (a topologically sorted order)

        // Put all nodes with no incoming edges in S.
        while (true) {
            // Recomputed each pass from the unplaced vertices and the remaining edges, so a vertex
            // whose last incoming edge was just removed is found on the next pass.
            final Set<T> noIncoming = new HashSet<>();

            for (T vertex : vertices)
                noIncoming.add(vertex);

            for (Edge<T> edge : edges)
                noIncoming.remove(edge.toNode);

            // Any nodes not now dependent on from the current set of nodes, and not already visited, can now be visited.
            vertices.removeAll(noIncoming);

            S.addAll(noIncoming);

            // Each vertex enters S once and only one leaves per pass, so the loop runs once per
            // vertex plus a final pass that returns or throws.
            if (!S.isEmpty()) {
                final T n = Ensure.notNull(CollectionEx.removeAny(S));

                // Get the immediate dependents for the removed node.
                final List<T> dependents = new ArrayList<>();

                final List<Edge<T>> edgesToRemove = new ArrayList<>();
                for (Edge<T> edge : edges) {
                    // Matched by identity, not equals.
                    if (edge.fromNode == n) {
                        dependents.add(edge.toNode);
                        edgesToRemove.add(edge);
                    }
                }

                // Remove the edges from node n.
                for (Edge<T> edgeToRemove : edgesToRemove)
                    edges.remove(edgeToRemove);

                L.add(new NodeImpl<T>(n, LinqList.wrapping(dependents)));
            }
            else if (!edges.isEmpty()) {
                // S is empty but edges remain. The message lists every remaining edge, including
                // edges leading out of the cycle, not only those forming it.
                throw ProgramError.withMessage("Graph has a cycle involving " + IterableEx.toString(edges));
            }
            else {
                // Stays valid until an edge change or a vertex removal clears it.
                _order = L;
                return;
            }
        }
    }

    @Override
    public LinqList<T> getDependents(T node) {
        final List<T> dependents = new ArrayList<>();
        // Reads the stored edges directly, so it needs no cached order and runs no cycle check.
        for (Edge<T> edge : _edges) {
            if (edge.fromNode == node)
                dependents.add(edge.toNode);
        }

        return LinqList.wrapping(dependents);
    }

    @Override
    public void removeEdge(T fromVertex, T toVertex) {
        final Edge<T> check = new Edge<T>(fromVertex, toVertex);

        int iRemove = -1;
        // Only the first matching edge is removed, and the cache is kept when none matches.
        for (int i = 0; i < _edges.size(); i++) {
            if (check.equals(_edges.get(i))) {
                iRemove = i;
                break;
            }
        }

        if (iRemove != -1) {
            _edges.remove(iRemove);
            _order = null;
        }
    }

    @Override
    public void removeNode(T node) {
        if (_vertices.remove(node)) {
            // Iterates a copy because removing from _edges while iterating it directly would throw
            // ConcurrentModificationException.
            for (Edge<T> edge : new ArrayList<>(_edges)) {
                if (edge.fromNode == node || edge.toNode == node)
                    _edges.remove(edge);
            }
            _order = null;
        }
    }

    /**
     * Keeps only each entry's vertex, in walk order.
     */
    public LinqList<T> topologicalOrder() {
        return walk().select(new Functions.Func1<Node<T>, T>() {
            @Override
            public T apply(Node<T> input) {
                return input.current();
            }
        });
    }

    @Override
    public LinqList<Node<T>> walk() {
        computeTopologicalOrder(_edges);
        return LinqList.wrapping(Ensure.notNull(_order));
    }

    private List<Edge<T>> _edges = new ArrayList<>();
    /**
     * Null means stale.
     */
    @Nullable private List<Node<T>> _order;
    private final Set<T> _vertices = new HashSet<>();

    private static class Edge<V> {
        public Edge(V fromNode, V toNode) {
            this.fromNode = fromNode;
            this.toNode = toNode;
        }

        public final V fromNode;
        public final V toNode;

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof Edge))
                return false;

            return fromNode == ((Edge)obj).fromNode && toNode == ((Edge)obj).toNode;
        }

        @Override
        public int hashCode() {
            // Consistent with the identity-based equals, since identical endpoints share hash
            // codes.
            return fromNode.hashCode() * 31 + toNode.hashCode();
        }

        @Override
        public String toString() {
            return fromNode + " -> " + toNode;
        }
    }

    private static class NodeImpl<T> implements Node<T> {
        public NodeImpl(T current, LinqList<T> dependents) {
            _current = current;
            _dependents = dependents;
        }

        private final T _current;
        private final LinqList<T> _dependents;

        @Override
        public T current() {
            return _current;
        }

        @Override
        public LinqList<T> dependents() {
            return _dependents;
        }
    }

    public static class Tests extends TestBase {
        @Test
        public void testAddAndOrder() {
            final SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("c");
            graph.addNode("b");
            graph.addNode("a");

            graph.addEdge("a", "b");
            graph.addEdge("b", "c");
            graph.addEdge("a", "c");

            assertEquals("a, b, c", graph.topologicalOrder().toString());

            graph.addNode("d");
            graph.addEdge("c", "d");

            assertEqualsAnyOf(new String[] { "a, b, c, d", "a, b, d, c" }, graph.topologicalOrder().toString());
        }

        @Test
        public void testRemoveNode() {
            final SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("a");
            graph.addNode("b");
            graph.addNode("c");

            graph.addEdge("a", "b");
            graph.addEdge("b", "c");
            graph.removeNode("a");

            assertEquals("b, c", graph.topologicalOrder().toString());
        }

        @Test
        public void testNoCycles() {
            final SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("c");
            graph.addNode("b");
            graph.addNode("a");
            graph.addNode("d");

            graph.addEdge("a", "b");
            graph.addEdge("b", "c");

            expectProgramError("Check no cycles are allowed", new Code() {
                @Override
                public void run() throws Throwable {
                    graph.addEdge("c", "a");
                }
            });

            graph.addEdge("c", "d");
        }

        @Test
        public void testRemoveVertex() {
            final SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            // An empty graph yields an empty order.
            assertEquals("", graph.topologicalOrder().toString());
            graph.addNode("a");
            assertEquals("a", graph.topologicalOrder().toString());
            graph.addNode("b");
            assertEqualsAnyOf(new String[] { "a, b", "b, a" }, graph.topologicalOrder().toString());

            graph.removeNode("a");
            assertEquals("b", graph.topologicalOrder().toString());
            // Removing an absent vertex is a no-op that keeps the cached order.
            graph.removeNode("a");
            assertEquals("b", graph.topologicalOrder().toString());

            graph.removeNode("b");
            assertEquals("", graph.topologicalOrder().toString());
        }
    }
}
