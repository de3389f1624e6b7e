/*
 * An image record from the server with an optional local copy. It is read through ImageDaoImpl,
 * and the link tables point at it.
 */
package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image shared by items through the ImageInfo, ImageCalendar and ImageInterestPoint links.
 */
@DatabaseTable(tableName = "Image", daoClass = ImageDaoImpl.class)
public class Image {
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;
    /**
     * The remote address, used when there is no local copy.
     */
    @SerializedName("SOURCE_LINK")
    @DatabaseField
    private String sourceLink;
    // Local file for the image, set when it is stored
    @DatabaseField
    private String path;

    /**
     * Lets ORMLite and Gson create instances.
     */
    protected Image() {
    }

    public int getId() {
        return this.id;
    }

    public String getSourceLink() {
        return this.sourceLink;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Callers must update the row themselves to keep the new path.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
