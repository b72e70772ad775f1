/*
 * Shows a Playlist through a RecyclerView and looks up each episode's cache status in a
 * CacheSource. Swapping either source through its setter rebinds every row. Binding reads the item
 * at the position, turns its feed date into relative time with DateParser, and marks the row whose
 * position equals the playlist's current index. Each Row reports its adapter position, not an
 * item, to the two listeners, so callers map it back through getItem.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist's episodes: title, date and cache state, with a marker on the current episode.
 * A tap goes to the ItemClickListener; a long press opens a context menu that the ContextMenuListener
 * fills.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.Row> {

    public interface ItemClickListener {
        void onItemClicked(int index);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSource cacheSource;

    public EpisodeListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                              Playlist playlist, CacheSource cacheSource, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws every row; a null playlist empties the list, since getItemCount then gives 0 and no
     * row is bound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null source leaves every row without a status line.
     */
    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the index is out of range, because Playlist.getItem checks
     * the bounds.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        // A date that DateParser can't read leaves the date field blank rather than failing the
        // bind.
        Date date = DateParser.parse(item.date);
        row.date.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()) : "");
        // READY and STOPPED have an empty label, and so does a missing cache source; the status
        // view then goes GONE, so the row keeps no room for it.
        String status = cacheSource != null ? cacheSource.getStatus(item.uri).getLabel(context) : "";
        row.status.setText(status);
        row.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE, not GONE, keeps the marker's space in every row, current or not.
        row.marker.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView date;
        final TextView status;
        final View marker;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            date = view.findViewById(R.id.row_date);
            status = view.findViewById(R.id.row_status);
            marker = view.findViewById(R.id.row_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed,
            // and that value goes to the listener as it is.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
