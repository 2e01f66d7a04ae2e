/*
 * Lists radio stations from a Firebase Realtime Database node, ordered by each child's position
 * value, in a RecyclerView fed by RadioStationAdapter. The stored layout setting chooses list or
 * grid item layouts and, for a grid, the column count. API levels below Lollipop get separate
 * prelollipop layouts. A one-time read of the same node hides the download placeholder and shows
 * the list once data first arrives.
 */
package net.lanmetia.tabs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import net.lanmetia.newadapter.RadioStationAdapter;
import net.lanmetia.newadapter.RadioStationHolder;
import net.lanmetia.newadapter.RadioStationModel;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera._Config;
import net.lanmetia.utilities.GetThis;

public class TabStations extends Fragment {
    private static final String TAG = "TabStations";
    /**
     * Placeholder that stays visible until the first snapshot of the stations node arrives.
     */
    private LinearLayout downloadHolder;

    public Context context;
    public HashMap<String, String> map = new HashMap<>();

    private RecyclerView recyclerView;
    private DatabaseReference mDatabase;
    private GetThis gt;

    private RadioStationAdapter radioStationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {

            _Config config = new _Config();

            gt = new GetThis(getActivity());
            View view = inflater.inflate(R.layout.tab_stations, container, false);

            downloadHolder = view.findViewById(R.id.downloadHolder);
            recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);

            // Path is radiolist/<project>/stations, with the project name taken from _Config.
            mDatabase = FirebaseDatabase.getInstance()
                    .getReference("radiolist/" + config.getProject()).child("/stations");
            // Sorts stations by their position child, so the adapter shows them in that order.
            Query postsQuery = mDatabase.orderByChild("position");
            // One span by default, so the list layout also uses a GridLayoutManager, with one
            // column.
            int gridType = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String layout = gt.getThisString("layout", "list");
                if ("list".equals(layout)) {
                    radioStationAdapter =
                            new RadioStationAdapter(
                                    RadioStationModel.class, R.layout.station_display_list,
                                    RadioStationHolder.class, postsQuery, getContext());
                } else {
                    // The grid setting defaults to "3" columns; a value such as "2" gives two
                    // columns, while a non-numeric value throws NumberFormatException, which the
                    // catch below handles by returning null.
                    gridType = Integer.parseInt(gt.getThisString("grid", "3"));
                    radioStationAdapter =
                            new RadioStationAdapter(
                                    RadioStationModel.class, R.layout.station_display_grid,
                                    RadioStationHolder.class, postsQuery, getContext());
                }
            } else {
                String layout = gt.getThisString("layout", "list");
                if ("list".equals(layout)) {
                    radioStationAdapter =
                            new RadioStationAdapter(
                                    RadioStationModel.class, R.layout.station_display_list_prelollipop,
                                    RadioStationHolder.class, postsQuery, getContext());
                } else {
                    gridType = Integer.parseInt(gt.getThisString("grid", "3"));
                    radioStationAdapter =
                            new RadioStationAdapter(
                                    RadioStationModel.class, R.layout.station_display_grid_prelollipop,
                                    RadioStationHolder.class, postsQuery, getContext());
                }

            }
            // The span count is 1 for list layouts, or the parsed grid value otherwise.
            GridLayoutManager ml = new GridLayoutManager(getContext(), gridType);

            recyclerView.setLayoutManager(ml);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(radioStationAdapter);

            // Nested scrolling is turned off both through the compat helper and directly on the
            // view, so the list does not scroll on its own inside its parent.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);

            recyclerView.setNestedScrollingEnabled(false);

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs before the return above and also after a caught exception, so
            // the listener is added whether or not setup succeeded; it needs mDatabase,
            // downloadHolder and recyclerView already assigned.
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any data change, even an empty node, swaps the placeholder for the list.
                    downloadHolder.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                }

                // On cancellation nothing happens, so the placeholder stays visible.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context = null;
    }

}
