/*
 * Joins a CalendarItem to an Image and remembers the image's position in that event's list.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

/**
 * Links an image to an item. The id joins both ids, so storing the same link again replaces it.
 */
@DatabaseTable(tableName = "ImageCalendar")
public class ImageCalendar {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private CalendarItem calendarItem;
    @DatabaseField(foreign = true)
    private Image image;
    // Position of the image in the item's list; the first one is shown as the item's image
    @DatabaseField
    private int order;

    protected ImageCalendar() {
    }

    public ImageCalendar(CalendarItem calendarItem, Image image) {
        // For example event 7 and image 42 give "7_42".
        this.id = calendarItem.getId() + "_" + image.getId();
        this.calendarItem = calendarItem;
        this.image = image;
        // Image has no equals of its own, so the image must be the very object in the event's
        // list; otherwise the order is -1.
        this.order = calendarItem.getImages().indexOf(image);
    }

    public Image getImage() {
        return this.image;
    }
}
