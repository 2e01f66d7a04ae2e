// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of one node of the
// in-memory tree, taken when the event was produced.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = FirebaseDatabase.deepCopy(value);
    }

    // Last path segment; null for the root.
    public String getKey() {
        return key;
    }

    // String, Long, Double or Boolean for a leaf, Map<String, Object> for a node, null if absent.
    public Object getValue() {
        // Array-like nodes stay Maps; Firebase gives a List.
        return value;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
