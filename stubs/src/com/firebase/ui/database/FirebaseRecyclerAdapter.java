// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: keeps the children of a query, in the
// query's order, as RecyclerView items; each item's value is mapped onto a model object.
package com.firebase.ui.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final Class<T> modelClass;
    private final int modelLayout;
    private final Class<VH> viewHolderClass;
    private final List<DataSnapshot> snapshots = new ArrayList<>();

    public FirebaseRecyclerAdapter(Class<T> modelClass, int modelLayout, Class<VH> viewHolderClass,
            Query query) {
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.viewHolderClass = viewHolderClass;
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                int index = indexAfter(previousChildName);
                snapshots.add(index, snapshot);
                notifyItemInserted(index);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                int index = indexOf(snapshot.getKey());
                if (index < 0) return;
                snapshots.set(index, snapshot);
                notifyItemChanged(index);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int index = indexOf(snapshot.getKey());
                if (index < 0) return;
                snapshots.remove(index);
                notifyItemRemoved(index);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                int from = indexOf(snapshot.getKey());
                if (from < 0) return;
                snapshots.remove(from);
                int to = indexAfter(previousChildName);
                snapshots.add(to, snapshot);
                notifyItemMoved(from, to);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    protected abstract void populateViewHolder(VH viewHolder, T model, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(modelLayout, parent, false);
        try {
            return viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + viewHolderClass.getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        populateViewHolder(holder, toModel(snapshots.get(position)), position);
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) return i;
        }
        return -1;
    }

    // Position right after previousChildName; the front when null, the end when unknown.
    private int indexAfter(String previousChildName) {
        if (previousChildName == null) return 0;
        int index = indexOf(previousChildName);
        return index < 0 ? snapshots.size() : index + 1;
    }

    // New T with each key of the child's map set on the public field of the same name.
    private T toModel(DataSnapshot snapshot) {
        T model;
        try {
            model = modelClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + modelClass.getName(), e);
        }
        // A value that is not a map leaves every field at its default, and only public,
        // non-static, non-final fields are set, String fields taking String.valueOf of any value
        // and other mismatched types being skipped; the real adapter maps through Firebase's class
        // mapper, which also uses setters and converts numbers.
        if (!(snapshot.getValue() instanceof Map)) return model;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) snapshot.getValue()).entrySet()) {
            Field field;
            try {
                field = modelClass.getField(String.valueOf(entry.getKey()));
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            Object value = entry.getValue();
            if (field.getType() == String.class) {
                value = String.valueOf(value);
            } else if (!field.getType().isInstance(value)) {
                continue;
            }
            try {
                field.set(model, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return model;
    }
}
