/*
 * Binds a list of feed items to RecyclerView rows inflated from one row layout. It offers calls to
 * replace, append, remove or refresh items, each with the matching change notice. The list is held
 * by reference, so appends and removals also change the caller's list. Binding reads shared
 * playback state from the application context and marks the item with it before building the
 * status line. Fields missing from a row layout are skipped, so one bind serves every layout.
 */
package app.feed.list.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.your.story.feed.R;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * A list's feed items in the row layout of the module's layout: each row shows the item's title,
 * date, feed name, summary and image as the layout holds them, dimmed once read, with its star,
 * download and playing state. Null entries are placeholders: the first a header spacer, the
 * others plain placeholder rows where ads would go.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_PLACEHOLDER = -1;
    public static final int TYPE_ITEM = 1;
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutResourceId;
    private final int spacingPx;
    private final boolean square;
    /**
     * Starts true, so images load until setActive(false) is called.
     */
    private boolean active = true;

    /**
     * square: grid cells, whose images are square. The rows show a summary where their layout has
     * one; the module, its tables, the three-thumbnail layout, the layout's name, the host's
     * listener and the span count are the list's context, which these rows don't need.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutResourceId, int threeThumbLayoutResourceId, int spacingPx,
                           boolean square, boolean showSummary, String layout, View.OnClickListener itemListener, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutResourceId = layoutResourceId;
        this.spacingPx = spacingPx;
        this.square = square;
    }

    /** While inactive (the list paused), rows load no images. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /** The item at the position; null for a placeholder or a position off the list. */
    public FeedItem getItem(int position) {
        // With 10 items, positions -1 and 10 both give null, as does NO_POSITION from a row being
        // removed.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // Reports every row as changed, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        // Announces the new range starting at the old end: 20 items plus 10 more are inserted at
        // positions 20 to 29.
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf matches by equals and finds only the first match; an item not in the list
        // changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null at position 0 becomes the header spacer, and a null anywhere else a placeholder
        // row; for example, [null, a, null] gives header, item, placeholder.
        return items.get(position) != null ? TYPE_ITEM : position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = new View(parent.getContext());
            // A zero-height, full-width view with no padding, so the header takes no room.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == TYPE_ITEM ? layoutResourceId : R.layout.feeditem_placeholder, parent, false);
            // Pads every side, so two neighbouring rows sit 2 × spacingPx apart, e.g. 16 px for 8.
            view.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view;
        // child views are found by id at bind time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and placeholder rows have nothing to bind.
        if (item == null) return;
        View row = holder.itemView;
        // Written onto the item before status() reads isPlaying from it.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        TextView title = row.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        // Html.fromHtml leaves U+FFFC object characters where images were; removing them leaves
        // only text in the summary.
        setText(row, R.id.feeditem_summary, item.getDescription() == null ? null
                : Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_COMPACT).toString().replace("\uFFFC", "").trim());
        // Gives no feed name when the item has no feed, the table is absent, or the table holds no
        // entry for the feed's id.
        Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
        setText(row, R.id.feeditem_feed, feed == null ? null : feed.getTitle());
        Date date = item.getPubDate();
        // An item published today shows only its time, and other items their date, both in the
        // device's time zone.
        setText(row, R.id.feeditem_date, date == null ? null : DateUtils.isSameDay(date, new Date())
                ? DateUtils.formatTime(appContext, date, TimeZone.getDefault()) : DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
        setText(row, R.id.feeditem_status, status(item));
        SimpleDraweeView image = row.findViewById(R.id.feeditem_image);
        if (image != null) {
            // Grid cells get 1:1 images, and other rows 16:9 (about 1.78 wide to 1 high).
            image.setAspectRatio(square ? 1f : 16f / 9f);
            // Only non-square rows hide their image when there is none, so grid cells keep their
            // shape.
            image.setVisibility(item.getImageLink() == null && !square ? View.GONE : View.VISIBLE);
            if (active) image.setImageURI(item.getImageLink());
        }
    }

    /** The item's star, playing and download marks. */
    private String status(FeedItem item) {
        // Each mark is appended after a space; trimming at the end drops the leading space when
        // the item isn't starred.
        StringBuilder status = new StringBuilder(item.getIsStar() ? appContext.getString(R.string.starred) : "");
        if (item.isPlaying) status.append(' ').append(appContext.getString(R.string.playing));
        if (item.DownloadState == Download.STATE_COMPLETED) {
            status.append(' ').append(appContext.getString(R.string.downloaded));
        } else if (item.DownloadState == Download.STATE_STOPPED) {
            status.append(' ').append(appContext.getString(R.string.paused));
        } else if (item.DownloadState == Download.STATE_DOWNLOADING || item.DownloadState == Download.STATE_QUEUED) {
            // Negative progress shows as 0%, and Math.round turns 42.6 into 43. Download states
            // other than these four add nothing.
            status.append(' ').append(appContext.getString(R.string.downloading)).append(' ')
                    .append(Math.round(Math.max(0, item.PercentDownloaded))).append('%');
        }
        return status.toString().trim();
    }

    private static void setText(View row, int id, String text) {
        TextView view = row.findViewById(id);
        if (view != null) {
            view.setText(text);
            // Empty or null text hides the view, so rows don't keep a blank line.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
