/*
 * Joins an InterestPoint to an Image and keeps the image's position in the list that the point's
 * getImages returns.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Links an image to an item. The id joins both ids, so storing the same link again replaces it.
 */
@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InterestPoint interestPoint;
    @DatabaseField(foreign = true)
    private Image image;
    // Position of the image in the item's list; the first one is shown as the item's image
    @DatabaseField
    private int order;

    protected ImageInterestPoint() {
    }

    public ImageInterestPoint(InterestPoint interestPoint, Image image) {
        // For example point 5 and image 11 give "5_11".
        this.id = interestPoint.getId() + "_" + image.getId();
        this.interestPoint = interestPoint;
        this.image = image;
        // The image must be the same object held in the point's list. Image has no equals, so a
        // copy gives -1.
        this.order = interestPoint.getImages().indexOf(image);
    }

    public Image getImage() {
        return this.image;
    }
}
