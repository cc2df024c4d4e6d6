/*
 * Helpers shared by the screens: the public Movies subfolder that saved videos go to, the toast
 * for the minimum video length, opening the professional version's page, and colour lookup against
 * a theme.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import motion.picture.R;

public class ViewUtils {
    /**
     * The app's public video folder, made when missing. My videos lists the videos whose path holds
     * its name.
     */
    public static File getFolder(String name) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        // mkdirs returns false when the folder is already there, and its result is not checked. A
        // plain file at that path is returned unchanged, which the export error test relies on.
        folder.mkdirs();
        return folder;
    }

    public static void showDurationLimit(Activity activity) {
        Toast.makeText(activity, "A video lasts at least 6 " + activity.getString(R.string.seconds) + ".", Toast.LENGTH_SHORT).show();
    }

    /**
     * The professional version is this app's package with ".pro" appended.
     */
    public static void openProfessionalVersion(Activity activity) {
        // The address is the my_url string followed by the package name plus ".pro"; for
        // motion.picture it ends in motion.picture.pro.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.my_url) + activity.getPackageName() + ".pro")));
    }

    public static int getColor(Context context, int id) {
        // The activity's theme is passed so that colours defined through theme attributes resolve.
        return context.getResources().getColor(id, context.getTheme());
    }
}
