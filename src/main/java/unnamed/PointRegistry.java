/*
 * Process-wide singleton holding the point list the editor draws and changes. setProject binds it
 * to a project's list and image size, and add, removeSelected and the visitor all act on that
 * list. Before setProject it uses an empty list of its own, and the image size is 0.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The arrows and anchors of the project being edited, and the size of its photo.
 */
public class PointRegistry {
    private static PointRegistry instance;
    /**
     * Static, so they can be read without an instance, and they change only through setProject.
     */
    private static int imageWidth, imageHeight;
    private List<DragHandle> points = new ArrayList<>();

    public interface PointVisitor {
        void visit(DragHandle point);
    }

    public static PointRegistry getInstance() {
        if (instance == null) {
            instance = new PointRegistry();
        }
        return instance;
    }

    public static int getImageWidth() {
        return imageWidth;
    }

    public static int getImageHeight() {
        return imageHeight;
    }

    /**
     * Holds the project's own list, so adding and removing here changes the project.
     */
    public void setProject(ProjectConfig project) {
        imageWidth = project.getWidth();
        imageHeight = project.getHeight();
        points = project.getPoints();
    }

    public void add(DragHandle point) {
        points.add(point);
    }

    public void forEach(PointVisitor visitor) {
        for (DragHandle point : points) {
            visitor.visit(point);
        }
    }

    public boolean hasSelected() {
        for (DragHandle point : points) {
            if (point.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void removeSelected() {
        // Removing through the iterator lets the list shrink during the walk without a
        // ConcurrentModificationException.
        for (Iterator<DragHandle> it = points.iterator(); it.hasNext(); ) {
            if (it.next().isSelected()) {
                it.remove();
            }
        }
    }
}
