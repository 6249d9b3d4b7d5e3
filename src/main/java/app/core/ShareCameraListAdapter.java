/*
 * Displays strings as one text row each, kept in sorted order by a SortedList. The SortedList
 * callbacks report nothing to the adapter, so the full notify in add and remove is what refreshes
 * the view. The list can also be filled through addAll or reached directly through getItems.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.pelvoto.vision.R;

import java.util.LinkedHashSet;

public class ShareCameraListAdapter extends RecyclerView.Adapter<ShareCameraListAdapter.LabelViewHolder>
        implements SectionTitleProvider {

    private final SortedList<String> items;

    public ShareCameraListAdapter() {
        // Ordering uses String.compareTo, which is case-sensitive and compares char codes: "Zeta"
        // sorts before "alpha" because 'Z' (90) is below 'a' (97).
        items = new SortedList<>(String.class,
                new SortedList.Callback<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }

                    @Override
                    public void onInserted(int position, int count) {

                    }

                    @Override
                    public void onRemoved(int position, int count) {

                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {

                    }

                    @Override
                    public void onChanged(int position, int count) {

                    }

                    @Override
                    public boolean areContentsTheSame(String oldItem, String newItem) {
                        return oldItem.equals(newItem);
                    }

                    // When an added string equals one already present, SortedList replaces it in
                    // place, so duplicates never appear and the count does not grow.
                    @Override
                    public boolean areItemsTheSame(String item1, String item2) {
                        return item1.equals(item2);
                    }
                });
    }

    @Override
    public ShareCameraListAdapter.LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlayout_sharecameralist, parent, false);

        return new LabelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        String item = items.get(position);
        holder.label.setText(item);
    }

    /**
     * Returns null for every position, so the fast scroller gets no section title.
     */
    @Override
    public String getSectionTitle(int position) {
        return null;
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView label;

        LabelViewHolder(View view) {
            super(view);
            this.label = view.findViewById(R.id.sharecameralist_label);
        }

        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(String item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * If the string is absent, the items stay as they are, but the full refresh still runs.
     */
    public void remove(String item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the backing list itself, so changes made through it skip the adapter's
     * notifications.
     */
    public SortedList<String> getItems() {
        return items;
    }

    /**
     * Inserts the strings one by one without notifying the adapter, so the rows appear only after
     * a later notify, add or remove. Sorting discards the set's insertion order.
     */
    public void addAll(LinkedHashSet<String> cameras) {
        for (String camera : cameras) {
            items.add(camera);
        }
    }
}
