// Stand-in for Firebase Realtime Database's FirebaseDatabase, and for the server behind it: one
// JSON tree kept in memory, loaded from the file named by the system property
// "stub.database.file" (empty tree when unset or missing). Listeners run on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "stub.database.file";

    private static FirebaseDatabase instance;

    private final String file;
    private final Map<String, Object> root;
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    private static class Registration {
        final Query query;
        final ChildEventListener listener;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(String file) {
        this.file = file;
        this.root = load(file);
    }

    // One shared instance; a new one (fresh tree, no listeners) when the property has changed.
    public static synchronized FirebaseDatabase getInstance() {
        // Unlike the real getInstance, which keeps returning the one default instance, a change of
        // this property replaces the shared instance, so references and listeners made earlier
        // stay attached to the old tree.
        String file = System.getProperty(FILE_PROPERTY);
        if (instance == null || !(file == null ? instance.file == null : file.equals(instance.file))) {
            instance = new FirebaseDatabase(file);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        List<String> segments = new ArrayList<>();
        appendSegments(segments, path);
        return new DatabaseReference(this, segments);
    }

    // ---- in-memory server ----

    static void appendSegments(List<String> segments, String path) {
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
    }

    synchronized DataSnapshot snapshot(List<String> path) {
        return new DataSnapshot(lastKey(path), valueAt(root, path));
    }

    synchronized void addChildListener(Query query, final ChildEventListener listener) {
        registrations.add(new Registration(query, listener));
        Map<String, Object> children = childrenOf(valueAt(root, query.path));
        final List<DataSnapshot> snapshots = new ArrayList<>();
        for (String key : query.sortedKeys(children)) {
            snapshots.add(new DataSnapshot(key, children.get(key)));
        }
        post(new Runnable() {
            @Override
            public void run() {
                String previous = null;
                for (DataSnapshot snapshot : snapshots) {
                    listener.onChildAdded(snapshot, previous);
                    previous = snapshot.getKey();
                }
            }
        });
    }

    /**
     * Drops the listener from every query it was added to, whatever query the call came through;
     * the real removeEventListener removes only the registration made on that query.
     */
    synchronized void removeChildListener(ChildEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            if (it.next().listener == listener) it.remove();
        }
    }

    // Replaces the value at path, then posts to every child listener whose node's children differ:
    // onChildRemoved, then onChildAdded / onChildChanged (plus onChildMoved when a changed child
    // changed place) in the listener's order.
    synchronized void setValue(List<String> path, Object value) {
        Object newValue = normalize(value);
        Map<String, Object> oldRoot = childrenOf(deepCopy(root));
        if (path.isEmpty()) {
            if (newValue != null && !(newValue instanceof Map)) {
                throw new IllegalArgumentException("The root can only hold a Map");
            }
            root.clear();
            if (newValue != null) root.putAll(childrenOf(newValue));
        } else {
            write(root, path, 0, newValue);
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            notifyChanges(registration, childrenOf(valueAt(oldRoot, registration.query.path)),
                    childrenOf(valueAt(root, registration.query.path)));
        }
    }

    private void notifyChanges(Registration registration, Map<String, Object> before,
            Map<String, Object> after) {
        final ChildEventListener listener = registration.listener;
        List<String> oldOrder = registration.query.sortedKeys(before);
        List<String> newOrder = registration.query.sortedKeys(after);
        for (String key : oldOrder) {
            if (!after.containsKey(key)) {
                final DataSnapshot removed = new DataSnapshot(key, before.get(key));
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(removed);
                    }
                });
            }
        }
        List<String> keptOld = new ArrayList<>(oldOrder);
        keptOld.retainAll(after.keySet());
        List<String> keptNew = new ArrayList<>(newOrder);
        keptNew.retainAll(before.keySet());
        for (int i = 0; i < newOrder.size(); i++) {
            String key = newOrder.get(i);
            final String previous = i == 0 ? null : newOrder.get(i - 1);
            final DataSnapshot snapshot = new DataSnapshot(key, after.get(key));
            if (!before.containsKey(key)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            } else if (!before.get(key).equals(after.get(key))) {
                final boolean moved = !equal(previousIn(keptOld, key), previousIn(keptNew, key));
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                        if (moved) listener.onChildMoved(snapshot, previous);
                    }
                });
            }
        }
    }

    void post(Runnable runnable) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    // ---- tree helpers ----

    private static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static String previousIn(List<String> keys, String key) {
        int index = keys.indexOf(key);
        return index > 0 ? keys.get(index - 1) : null;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Object valueAt(Map<String, Object> root, List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childrenOf(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    // Puts value (null removes) at path below node, creating nodes on the way and dropping
    // nodes left empty.
    private static void write(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new LinkedHashMap<String, Object>();
            node.put(key, child);
        }
        Map<String, Object> childMap = childrenOf(child);
        write(childMap, path, index + 1, value);
        if (childMap.isEmpty()) node.remove(key);
    }

    static Object deepCopy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), deepCopy(entry.getValue()));
        }
        return copy;
    }

    // Brings a value into the tree's types: String, Long, Double, Boolean or LinkedHashMap;
    // null for nothing (null, JSON null, empty node).
    private static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        // A whole-number Double or Float stays a Double here, while the real database gives such
        // numbers back as Long when they are read.
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> node = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfPresent(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putIfPresent(node, key, json.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            for (int i = 0; i < json.length(); i++) {
                putIfPresent(node, String.valueOf(i), json.opt(i));
            }
        } else {
            // Lists and plain Java objects land here and throw, whereas the real setValue stores a
            // List as a node keyed by index and turns a bean object's properties into children.
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    private static void putIfPresent(Map<String, Object> node, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) node.put(key, normalized);
    }

    /**
     * The file is read once when an instance is made and never written back, so values set here
     * are lost with the process, where the real database keeps them on the server.
     */
    private static Map<String, Object> load(String fileName) {
        Map<String, Object> tree = new LinkedHashMap<>();
        if (fileName == null || !new File(fileName).isFile()) return tree;
        try (InputStream in = new FileInputStream(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            tree.putAll(childrenOf(normalize(new JSONObject(bytes.toString("UTF-8")))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load database file " + fileName, e);
        }
        return tree;
    }
}
