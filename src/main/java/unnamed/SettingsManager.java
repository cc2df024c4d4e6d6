/*
 * Wraps one private SharedPreferences file named projects. Each project is a JSON string under
 * project_ followed by its id, and CURRENT holds the id of the last one stored. getInstance makes
 * a new manager on every call, and the preferences themselves are the only state.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The projects in the app's settings, and the files of their photos and masks in its own storage.
 * The context is only held until a call uses it, so an activity can make one in a field
 * initialiser, before it has a base context.
 */
public class SettingsManager {
    private static final String CURRENT = "current";
    private final Context context;

    private SettingsManager(Context context) {
        this.context = context;
    }

    public static SettingsManager getInstance(Context context) {
        return new SettingsManager(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("projects", Context.MODE_PRIVATE);
    }

    /**
     * The stored project, or null when there is none with that id.
     */
    public ProjectConfig getProject(long id) {
        String json = prefs().getString("project_" + id, null);
        return json == null ? null : ProjectConfig.fromJson(json);
    }

    /**
     * Stores the project and makes it the current one, the one the editor goes on with.
     */
    public void putProject(ProjectConfig project) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs().edit().putString("project_" + project.getId(), project.toJson()).putLong(CURRENT, project.getId()).apply();
    }

    public long getCurrentProjectId() {
        // Defaults to 0 when nothing has been stored yet.
        return prefs().getLong(CURRENT, 0);
    }

    public File getFile(String name) {
        // Files live in the app's files directory under names that ProjectConfig builds.
        return new File(context.getFilesDir(), name);
    }
}
