/*
 * Keeps a user's sighting in the Capture table and carries it between screens in a Parcel. The
 * public constructor builds a new capture. The Parcel constructor feeds that same constructor, so
 * writeToParcel must follow its parameter order. Dates are formatted fresh on each call from the
 * stored millis, in the device's default locale and time zone. The selection flag lives only in
 * memory; it is neither stored nor parcelled.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A species sighting kept on the device until it is sent. The capture time in millis is its id.
 */
@DatabaseTable(tableName = "Capture")
public class Capture implements Parcelable {
    /**
     * Android rebuilds captures from a Parcel through this, using the Parcel constructor.
     */
    public static final Parcelable.Creator<Capture> CREATOR = new Parcelable.Creator<Capture>() {
        @Override
        public Capture createFromParcel(Parcel source) {
            return new Capture(source);
        }

        @Override
        public Capture[] newArray(int size) {
            return new Capture[size];
        }
    };
    @DatabaseField
    private int userId;
    /**
     * The capture time in millis doubles as the key, so two captures made in the same millisecond
     * share one id.
     */
    @DatabaseField(id = true)
    private long date;
    @DatabaseField
    private String path;
    @DatabaseField
    private String subCat;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private int specieId;
    @DatabaseField
    private String categoryImage;
    @DatabaseField
    private String speciePT;
    @DatabaseField
    private String specieEN;
    // Not stored: ticked in the captures list
    private boolean isSelected;

    /**
     * The no-argument constructor lets ORMLite create instances when loading rows.
     */
    protected Capture() {
    }

    public Capture(int userId, long date, String path, String subCat, double latitude, double longitude,
                   int specieId, String categoryImage, String speciePT, String specieEN) {
        this.userId = userId;
        this.date = date;
        this.path = path;
        this.subCat = subCat;
        this.latitude = latitude;
        this.longitude = longitude;
        this.specieId = specieId;
        this.categoryImage = categoryImage;
        this.speciePT = speciePT;
        this.specieEN = specieEN;
    }

    /**
     * Java evaluates the arguments left to right, so the reads happen in the constructor's
     * parameter order.
     */
    protected Capture(Parcel in) {
        this(in.readInt(), in.readLong(), in.readString(), in.readString(), in.readDouble(), in.readDouble(),
                in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public long getDate() {
        return this.date;
    }

    /**
     * The capture time as the server's timestamp text, sent as OPT1.
     */
    public String getServerDate() {
        // A new SimpleDateFormat on each call means no formatter is shared. With a UTC default
        // zone, a date of 0 gives "1970-01-01T00:00:00".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(this.date));
    }

    public String getDateFormatted() {
        // Month names follow the default locale; in English with a UTC zone, 0 gives "01 Jan 1970
        // 00:00".
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(this.date));
    }

    public String getIdToString() {
        // The key as decimal text, for example 1500000000000 becomes "1500000000000".
        return String.valueOf(this.date);
    }

    public String getPath() {
        return this.path;
    }

    public String getSubCat() {
        return this.subCat;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getSpecieId() {
        return this.specieId;
    }

    public String getCategoryImage() {
        return this.categoryImage;
    }

    public String getSpeciePT() {
        return this.speciePT;
    }

    public String getSpecieEN() {
        return this.specieEN;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Must write in the order the Parcel constructor reads, which is the constructor's order.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeLong(this.date);
        dest.writeString(this.path);
        dest.writeString(this.subCat);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.specieId);
        dest.writeString(this.categoryImage);
        dest.writeString(this.speciePT);
        dest.writeString(this.specieEN);
    }
}
