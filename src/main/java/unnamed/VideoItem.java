/*
 * Holds one listed video's title, URI and file path as fixed strings; the list adapter reads the
 * title for the cell and the path for loading, playing and deleting.
 */
package unnamed;

/**
 * A video of the app's folder, as the media store lists it.
 */
public class VideoItem {
    private final String title;
    private final String uri;
    private final String path;

    public VideoItem(String title, String uri, String path) {
        this.title = title;
        this.uri = uri;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
