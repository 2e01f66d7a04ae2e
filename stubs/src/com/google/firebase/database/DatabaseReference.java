// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree.
// setValue plays the server side: it changes the tree and notifies the child listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    // The path may hold several segments ("a/b", "/stations"); empty segments are ignored.
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        FirebaseDatabase.appendSegments(childPath, pathString);
        return new DatabaseReference(database, childPath);
    }

    // Nothing is queued for disconnection in memory.
    public void onDisconnect() {
    }

    // value: String, Number, Boolean or Map (nested); null or an empty Map removes the node.
    public void setValue(Object value) {
        // Returns nothing; Firebase returns a Task for the write.
        database.setValue(path, value);
    }
}
