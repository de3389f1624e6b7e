/*
 * Joins an InfoItem to an Image and remembers the image's position in that item's list.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an image to an item. The id joins both ids, so storing the same link again replaces it.
 */
@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private Image image;
    // Position of the image in the item's list; the first one is shown as the item's image
    @DatabaseField
    private int order;

    protected ImageInfo() {
    }

    public ImageInfo(InfoItem infoItem, Image image) {
        // For example item 3 and image 9 give "3_9".
        this.id = infoItem.getId() + "_" + image.getId();
        this.infoItem = infoItem;
        this.image = image;
        // Identity is compared, as Image has no equals, so an image missing from getImages gives
        // -1.
        this.order = infoItem.getImages().indexOf(image);
    }

    public Image getImage() {
        return this.image;
    }
}
