/*
 * Holds the fields that the server sends for every kind of item, under the names given by
 * SerializedName. ORMLite maps them into each subclass's own table. Subclasses parcel these fields
 * through the Parcel constructor and writeItemToParcel, always first and in the same order.
 * Identity comes from the class and the server id together.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Columns shared by every synced item. Each subclass is its own table and holds these columns too.
 */
public abstract class Item {
    /**
     * Both constants match their field names, which ORMLite uses as column names when none is
     * given.
     */
    public static final String CREATED = "createdOn";
    public static final String TAG = "tag";
    /**
     * The server id is the primary key within each subclass table.
     */
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;
    @SerializedName("TITLE")
    @DatabaseField
    private String title;
    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;
    @SerializedName("HTML")
    @DatabaseField
    private String html;
    @SerializedName("CREATED_ON")
    @DatabaseField
    private String createdOn;
    @SerializedName("TAG")
    @DatabaseField
    private String tag;
    // Display day and hour, filled from the server timestamps when an item is synced.
    @DatabaseField(columnName = "start_date")
    private String startDate;
    @DatabaseField(columnName = "start_hour")
    private String startHour;
    // Filled by Gson only; the images are stored through the image link tables.
    @SerializedName("IMAGES")
    private ArrayList<Image> images = new ArrayList<>();

    protected Item() {
    }

    /**
     * Reads the fields written by writeItemToParcel, in the same order.
     */
    protected Item(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.html = in.readString();
        this.createdOn = in.readString();
        this.tag = in.readString();
        this.startDate = in.readString();
        this.startHour = in.readString();
    }

    /**
     * Must write exactly what the Parcel constructor reads, in the same order.
     */
    protected void writeItemToParcel(Parcel dest) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.html);
        dest.writeString(this.createdOn);
        dest.writeString(this.tag);
        dest.writeString(this.startDate);
        dest.writeString(this.startHour);
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHtml() {
        return this.html;
    }

    public String getCreatedOn() {
        return this.createdOn;
    }

    public String getTag() {
        return this.tag;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return this.startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getFormatedDate() {
        // Gives the same value as getStartDate.
        return this.startDate;
    }

    public ArrayList<Image> getImages() {
        return this.images;
    }

    // Items of the same kind are the same item when their server ids match.
    @Override
    public boolean equals(Object o) {
        // Matching classes are required, so an InfoItem with id 5 and a CalendarItem with id 5 are
        // not equal.
        return o != null && o.getClass() == getClass() && ((Item) o).id == this.id;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal items share an id, so they share a hash.
        return this.id;
    }
}
