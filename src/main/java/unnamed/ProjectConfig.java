/*
 * The Bitmap constructor starts a project; save writes the bitmaps as PNG files and the settings
 * as JSON through SettingsManager. fromJson or a parcel rebuilds the settings alone, and load then
 * reads the bitmaps back. The name, built from the creation time, keys the files, while the id
 * keys the stored settings. Points travel as [x, y, endX, endY] arrays, so the selection flags are
 * not kept.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import motion.picture.MySetResolutionActivity;

/**
 * A photo being made into a video: its arrows and anchors, its mask, the loop time, and the
 * video's duration (ms) and resolution (longer side, px). The settings hold all but the photo and
 * the mask, which are files in the app's own storage; a parcel carries only the settings.
 */
public class ProjectConfig implements Parcelable {
    /**
     * Creation time in ms, also used in the name.
     */
    private long id;
    private String name;
    private int width, height;
    private int duration = 6000;
    private int resolution;
    private int speed = 5000;
    private List<DragHandle> points = new ArrayList<>();
    private Bitmap photo, mask;

    /**
     * A new project on a photo; its resolution starts at the photo's longer side, made even, and
     * at least MIN_RESOLUTION.
     */
    public ProjectConfig(Bitmap photo) {
        this.id = System.currentTimeMillis();
        this.name = "Motion_" + id;
        this.photo = photo;
        this.width = photo.getWidth();
        this.height = photo.getHeight();
        // Rounds the longer side up to even: 1201 gives (1201 + 1) / 2 * 2 = 1202, and 1200 stays
        // 1200; MIN_RESOLUTION is the floor.
        this.resolution = Math.max(MySetResolutionActivity.MIN_RESOLUTION, (Math.max(width, height) + 1) / 2 * 2);
    }

    /**
     * A missing key throws JSONException, which fromJson rethrows unchecked; photo and mask stay
     * null until load.
     */
    private ProjectConfig(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        width = json.getInt("width");
        height = json.getInt("height");
        duration = json.getInt("duration");
        resolution = json.getInt("resolution");
        speed = json.getInt("speed");
        JSONArray array = json.getJSONArray("points");
        for (int i = 0; i < array.length(); i++) {
            JSONArray p = array.getJSONArray(i);
            // Each point is an array of four numbers in the order toJson writes them.
            points.add(new DragHandle((float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2), (float) p.getDouble(3)));
        }
    }

    public static ProjectConfig fromJson(String json) {
        try {
            return new ProjectConfig(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DragHandle p : points) {
                // Floats are stored as doubles and narrowed back to float when read.
                array.put(new JSONArray().put(p.getX()).put(p.getY()).put(p.getEndX()).put(p.getEndY()));
            }
            return new JSONObject().put("id", id).put("name", name).put("width", width).put("height", height)
                    .put("duration", duration).put("resolution", resolution).put("speed", speed)
                    .put("points", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * The loop time, in ms.
     */
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The live list, not a copy; PointRegistry edits the project through it.
     */
    public List<DragHandle> getPoints() {
        return points;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    /**
     * Writes the photo once, the mask each time (a missing mask removes its file), then the
     * settings.
     */
    public void save(SettingsManager settings) {
        File photoFile = settings.getFile(name + ".png");
        File maskFile = settings.getFile(name + "_mask.png");
        try {
            if (photo != null && !photoFile.exists()) {
                writePng(photo, photoFile);
            }
            if (mask != null) {
                writePng(mask, maskFile);
            } else {
                // Deleting a file that is not there simply does nothing, so saving without a mask
                // is fine either way.
                maskFile.delete();
            }
        } catch (IOException e) {
            // A file failure stops before putProject, so the settings are not stored for a project
            // whose files failed.
            throw new IllegalStateException(e);
        }
        settings.putProject(this);
    }

    /**
     * Reads back the photo and the mask that save wrote.
     */
    public void load(Context context, SettingsManager settings) {
        // decodeFile gives null for a missing file, so a project saved without a mask loads with a
        // null mask.
        photo = BitmapFactory.decodeFile(settings.getFile(name + ".png").getPath());
        mask = BitmapFactory.decodeFile(settings.getFile(name + "_mask.png").getPath());
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON settings go in the parcel; createFromParcel reverses it through fromJson,
        // and the receiver must load the bitmaps itself.
        dest.writeString(toJson());
    }

    public static final Creator<ProjectConfig> CREATOR = new Creator<ProjectConfig>() {
        @Override
        public ProjectConfig createFromParcel(Parcel source) {
            return fromJson(source.readString());
        }

        @Override
        public ProjectConfig[] newArray(int size) {
            return new ProjectConfig[size];
        }
    };
}
