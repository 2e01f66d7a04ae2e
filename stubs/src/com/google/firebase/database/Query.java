// Stand-in for Firebase Realtime Database's Query: a node of the in-memory tree plus the order
// its children are reported in (by key, or by the value of one of their children).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild; // null: children ordered by key

    Query(FirebaseDatabase database, List<String> path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    public Query orderByChild(String name) {
        return new Query(database, path, name);
    }

    // Posts onDataChange once, with the node as it is now.
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = database.snapshot(path);
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    // Posts onChildAdded for every existing child, then keeps reporting changes made by setValue.
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    // Stops reporting to the listener.
    public void removeEventListener(ChildEventListener listener) {
        // Removes it from every query, while Firebase removes it only from this one.
        database.removeChildListener(listener);
    }

    // Keys of the given children in this query's order.
    List<String> sortedKeys(final Map<String, Object> children) {
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderByChild != null) {
                    int c = compareValues(orderValue(children.get(a)), orderValue(children.get(b)));
                    if (c != 0) return c;
                }
                // Plain string order; Firebase sorts integer-like keys first, numerically, so "9"
                // precedes "10".
                return a.compareTo(b);
            }
        });
        return keys;
    }

    private Object orderValue(Object child) {
        return child instanceof Map ? ((Map<?, ?>) child).get(orderByChild) : null;
    }

    // null < false < true < numbers < strings < nodes
    private static int rank(Object value) {
        if (value == null) return 0;
        if (Boolean.FALSE.equals(value)) return 1;
        if (Boolean.TRUE.equals(value)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }
}
