package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Lists a playlist's tracks: each row shows the title, the date and the status, which comes from
 * the cache or, for the current track, from the playback state. Row clicks and context menus go
 * to the screen's callbacks.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    /**
     * Implemented by the screens that use this adapter.
     */
    public interface AdapterCallback {
    }

    /**
     * Implemented by the screens whose rows show the cache status.
     */
    public interface AdapterCacheListener {
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleText;
        final TextView dateText;
        final TextView statusText;

        ViewHolder(View row) {

            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            dateText = (TextView) row.findViewById(R.id.date_text);
            statusText = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Activity activity;
    private final ListCallbacks.ClickCallback clickCallback;
    private final ListCallbacks.ContextMenuCallback contextMenuCallback;
    private final int rowLayout;
    private Playlist playlist;
    private CacheEntry cache;

    public EpisodeAdapter(Activity activity,
                          ListCallbacks.ClickCallback clickCallback,
                          ListCallbacks.ContextMenuCallback contextMenuCallback,
                          Playlist playlist) {

        this(activity, clickCallback, contextMenuCallback, playlist, null, R.layout.audio_list_row);
    }

    /**
     * @param cache     The cache whose status the rows show, or null
     * @param rowLayout The row layout, with the TextViews title_text, date_text and status_text
     */
    public EpisodeAdapter(Activity activity,
                          ListCallbacks.ClickCallback clickCallback,
                          ListCallbacks.ContextMenuCallback contextMenuCallback,
                          Playlist playlist,
                          CacheEntry cache,
                          @LayoutRes int rowLayout) {

        this.activity = activity;
        this.clickCallback = clickCallback;
        this.contextMenuCallback = contextMenuCallback;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param cache The cache whose status the rows show, or null when it is unbound
     */
    public void setCache(CacheEntry cache) {

        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * @return The track at the position, or null if there is none
     */
    public AudioItem getItem(int position) {

        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {

        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final ViewHolder holder =
                new ViewHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                clickCallback.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                contextMenuCallback.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.titleText != null) {
            boolean hasTitle = item.title != null && item.title.length() > 0;
            holder.titleText.setText(hasTitle ? item.title : activity.getString(R.string.track_has_no_title));
        }
        if (holder.dateText != null) {
            String dateString = item.pubDate != null ? item.pubDate : "";
            Date date = DateParser.parse(item.pubDate);
            if (date != null) {
                dateString = DateUtils.formatDateTime(activity, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            holder.dateText.setText(dateString);
        }
        if (holder.statusText != null) {
            holder.statusText.setText(getStatusText(item, position));
        }
    }

    /**
     * The cache status; where the cache has none to show, the current track's playback state.
     * STOPPED and READY show no label, as on the episode screens.
     */
    private String getStatusText(AudioItem item, int position) {

        String label = cache != null ? cache.getStatus(item.url).getLabel(activity) : "";
        if (label.length() > 0) {
            return label;
        }
        if (playlist.isCurrent(position)) {
            switch (playlist.playbackState) {

                case Playing:
                    return CacheItem.CacheStatus.PLAYING.getLabel(activity);
                case Paused:
                    return CacheItem.CacheStatus.PAUSED.getLabel(activity);
                case Preparing:
                    return activity.getString(R.string.buffering);
                default:
                    break;
            }
        }
        return "";
    }
}
