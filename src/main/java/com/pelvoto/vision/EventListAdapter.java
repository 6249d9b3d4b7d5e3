/*
 * Keeps two newest-first lists: events holds every recording reported, and shownEvents holds those
 * the current FilterState passes. Every position the RecyclerView sees indexes shownEvents.
 * addEvent and removeEvent update both lists and send item-level notifications, while applyFilter
 * rebuilds shownEvents from events. After each change the optional OnDataChangedListener is told.
 */
package com.pelvoto.vision;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The recordings of the account's cameras, newest first, as the viewer's presenter reports them,
 * and the filter that picks which of them the list shows. One instance serves the recordings list,
 * the filter dialog and the presenter; positions and counts are those of the shown recordings.
 * Used on the main thread only.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    /**
     * Which recordings are shown: by trigger, and by camera id (a camera not in the map is shown).
     */
    public static class FilterState {
        public boolean showSound = true;
        public boolean showMotion = true;
        public boolean showManual = true;
        public Map<String, Boolean> cameraVisibility = new HashMap<>();
    }

    /**
     * Sorts by stamp time descending, then by file name descending when times are equal. Names
     * without a stamp have time 0 and sink to the end.
     */
    private static final Comparator<EventRecord> NEWEST_FIRST = (a, b) -> {
        int order = Long.compare(b.getTime(), a.getTime());
        return order != 0 ? order : b.getFileName().compareTo(a.getFileName());
    };

    /**
     * Both lists stay in NEWEST_FIRST order, and shownEvents is a subsequence of events.
     */
    private final ArrayList<EventRecord> events = new ArrayList<>();
    private final ArrayList<EventRecord> shownEvents = new ArrayList<>();
    private FilterState filterState = new FilterState();
    private AdapterView.OnItemClickListener itemClickListener;
    private OnDataChangedListener changeListener;
    private LinearLayoutManager layoutManager;

    public EventListAdapter() {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView details;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.eventlist_time);
            details = itemView.findViewById(R.id.eventlist_details);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlayout_eventlist, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read at click time, so a row shifted by later inserts reports where it
        // is now. NO_POSITION, a row being removed, is ignored. The shown position is passed as
        // both position and id, with no AdapterView.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(null, v, position, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EventRecord event = shownEvents.get(position);
        // A time of 0 means the name had no parsable stamp, so the raw file name is shown instead.
        holder.time.setText(event.getTime() == 0 ? event.getFileName()
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                        .format(new Date(event.getTime())));
        holder.details.setText(triggerLabel(holder.itemView, event.getTrigger()) + "  "
                + Formatter.formatShortFileSize(holder.itemView.getContext(), event.getFileLength()));
    }

    private static String triggerLabel(View view, String trigger) {
        switch (trigger) {
            case "sound":
                return view.getContext().getString(R.string.filter_sound);
            case "motion":
                return view.getContext().getString(R.string.filter_motion);
            case "manual":
                return view.getContext().getString(R.string.filter_manual);
            default:
                // Any other trigger, including the empty one from a name without a trigger part,
                // is shown as it stands.
                return trigger;
        }
    }

    @Override
    public int getItemCount() {
        return shownEvents.size();
    }

    public EventRecord getEvent(int position) {
        return shownEvents.get(position);
    }

    /**
     * Adds a recording in time order; one already held is not added twice.
     */
    public void addEvent(EventRecord event) {
        // contains uses EventRecord.equals, so the same file from the same camera reported twice
        // is ignored.
        if (events.contains(event)) {
            return;
        }
        events.add(insertionPoint(events, event), event);

        if (isShown(event)) {
            // Hidden recordings make this position differ from the one in events, so it is
            // computed separately.
            int position = insertionPoint(shownEvents, event);
            shownEvents.add(position, event);
            notifyItemInserted(position);
            // A recording newer than all others stays in sight when the list is at its top.
            if (position == 0 && layoutManager != null
                    && layoutManager.findFirstVisibleItemPosition() == 0) {
                layoutManager.scrollToPosition(0);
            }
        }
        dataChanged();
    }

    public void removeEvent(EventRecord event) {
        events.remove(event);
        // A recording the filter hides is only in events, so indexOf gives -1 and nothing is
        // notified.
        int position = shownEvents.indexOf(event);
        if (position >= 0) {
            shownEvents.remove(position);
            notifyItemRemoved(position);
        }
        dataChanged();
    }

    /**
     * Removes the recordings of one camera, or all of them for null, also those the filter hides.
     */
    public void removeEvents(String cameraId) {
        // The loop runs over a copy because removeEvent removes from events, which would otherwise
        // throw ConcurrentModificationException.
        for (EventRecord event : new ArrayList<>(events)) {
            if (cameraId == null || event.getDeviceName().equals(cameraId)) {
                removeEvent(event);
            }
        }
    }

    public FilterState getFilterState() {
        return filterState;
    }

    /**
     * Takes the filter and shows the recordings that pass it.
     */
    public void applyFilter(FilterState filterState) {
        // The filter is kept by reference, the same object getFilterState hands out. Changes made
        // to it affect later addEvent calls, but shownEvents only changes on the next applyFilter.
        this.filterState = filterState;
        shownEvents.clear();
        for (EventRecord event : events) {
            if (isShown(event)) {
                shownEvents.add(event);
            }
        }
        // shownEvents may have changed anywhere, so the whole list is refreshed.
        notifyDataSetChanged();
        dataChanged();
    }

    /**
     * True while the filter lets every recording through.
     */
    public boolean isShowingAll() {
        // A camera counts as hidden only when its entry is false; true entries and absent cameras
        // pass.
        return filterState.showSound && filterState.showMotion && filterState.showManual
                && !filterState.cameraVisibility.containsValue(false);
    }

    private boolean isShown(EventRecord event) {
        // A camera missing from the map gives null, which is not FALSE, so it is shown.
        if (Boolean.FALSE.equals(filterState.cameraVisibility.get(event.getDeviceName()))) {
            return false;
        }
        switch (event.getTrigger()) {
            case "sound":
                return filterState.showSound;
            case "motion":
                return filterState.showMotion;
            case "manual":
                return filterState.showManual;
            default:
                return true;
        }
    }

    private static int insertionPoint(ArrayList<EventRecord> list, EventRecord event) {
        int position = 0;
        // The scan stops at the first element that sorts after the event, so ties go after
        // existing ones. With times [30, 20, 10], a new 25 stops at index 1, since 20 sorts after
        // 25.
        while (position < list.size() && NEWEST_FIRST.compare(list.get(position), event) <= 0) {
            position++;
        }
        return position;
    }

    private void dataChanged() {
        if (changeListener != null) {
            changeListener.onDataChanged();
        }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setChangeListener(OnDataChangedListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
