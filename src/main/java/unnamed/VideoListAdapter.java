/*
 * Fills the My videos list from a list of VideoItem that it shares with its owner activity. Each
 * cell shows the video's title and a thumbnail loaded from its file path. A tap on the cell hands
 * the path and position to the activity's handleVideoClick. The delete button hands them to
 * confirmDelete. removeItem only drops the entry from the shared list.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import motion.picture.MyVideoActivity;
import motion.picture.R;

/**
 * The cells of My videos: each shows its video's thumbnail and title; a tap plays it and the
 * delete button asks to delete it.
 */
public class VideoListAdapter extends BaseAdapter {
    private final MyVideoActivity activity;
    private final List<VideoItem> videos;

    public VideoListAdapter(MyVideoActivity activity, List<VideoItem> videos) {
        this.activity = activity;
        // The caller's own list is kept, not a copy, so changes on either side show up in the
        // other.
        this.videos = videos;
    }

    /**
     * Only the list changes here; the view refreshes when the adapter is told its data changed.
     */
    public void removeItem(int position) {
        videos.remove(position);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after removeItem every later item's id moves down by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, so the title, image and both listeners are set again
        // below on every bind.
        View cell = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.maze_videoitem, parent, false);
        final VideoItem video = videos.get(position);
        ((TextView) cell.findViewById(R.id.title)).setText(video.getTitle());
        ImageLoader.getInstance().displayImage("file://" + video.getPath(), (ImageView) cell.findViewById(R.id.thumbnail));
        // The listeners capture this bind's position; a recycled cell gets new ones, so a tap
        // never reports the position of the cell's earlier video.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleVideoClick(video.getPath(), position);
            }
        });
        cell.findViewById(R.id.btDeleteVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.confirmDelete(video.getPath(), position);
            }
        });
        return cell;
    }
}
