/*
 * Holds one interest point record that Gson fills from JSON using the upper-case keys in
 * @SerializedName, that ORMLite stores as a row of the InterestPoint table, and that travels
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor share one
 * fixed field order, so a field added to one must be added to the other at the same position. A
 * few getters turn raw fields into display text: distance in metres becomes "m" or "km", and a
 * null summary or marker becomes "".
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item implements Parcelable {
    /**
     * Android calls this to rebuild instances, or arrays of them, from a Parcel made by
     * writeToParcel.
     */
    public static final Parcelable.Creator<InterestPoint> CREATOR = new Parcelable.Creator<InterestPoint>() {
        @Override
        public InterestPoint createFromParcel(Parcel source) {
            return new InterestPoint(source);
        }

        @Override
        public InterestPoint[] newArray(int size) {
            return new InterestPoint[size];
        }
    };
    public static final String CREATED = "createdOn";
    public static final String LAST_UPDT = "lastUpdate";
    /**
     * Matches the orderValue field name, as LAST_UPDT matches lastUpdate, so these strings can
     * name those columns.
     */
    public static final String ORDER_VALUE_POINT = "orderValue";
    public static final String TAG = "tag";
    @SerializedName("APPROVED")
    @DatabaseField
    private boolean approved;
    @SerializedName("MARKER")
    @DatabaseField
    private String pointMarker;
    @SerializedName("SUMMARY")
    @DatabaseField
    private String summary;
    @SerializedName("USERID")
    @DatabaseField
    private int userId;
    @SerializedName("LOCATION")
    @DatabaseField
    private String location;
    @SerializedName("LATITUDE")
    @DatabaseField
    private String latitude;
    @SerializedName("LONGITUDE")
    @DatabaseField
    private String longitude;
    @SerializedName("THEMEID")
    @DatabaseField
    private String themeId;
    @SerializedName("THEME")
    @DatabaseField
    private String theme;
    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;
    @SerializedName("OPT1")
    @DatabaseField
    private String option1;
    @SerializedName("OPT2")
    @DatabaseField
    private String option2;
    @SerializedName("OPT3")
    @DatabaseField
    private String option3;
    @SerializedName("OPT4")
    @DatabaseField
    private String option4;
    @DatabaseField
    private String pathToFile;
    @DatabaseField
    double distance;

    /**
     * ORMLite needs a no-argument constructor to create objects for rows it reads.
     */
    protected InterestPoint() {
    }

    protected InterestPoint(Parcel in) {
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.location = in.readString();
        this.themeId = in.readString();
        this.theme = in.readString();
        this.lastUpdate = in.readString();
        // A leading byte tells whether orderValue was written, so null survives the round trip: 0
        // means null, and anything else means an int follows.
        if (in.readByte() == 0) {
            this.orderValue = null;
        } else {
            this.orderValue = in.readInt();
        }
        this.option1 = in.readString();
        this.option2 = in.readString();
        this.option3 = in.readString();
        this.option4 = in.readString();
        this.pointMarker = in.readString();
        this.pathToFile = in.readString();
        this.distance = in.readDouble();
        this.summary = in.readString();
        // approved arrives as a byte, and any nonzero value reads as true.
        this.approved = in.readByte() != 0;
        this.userId = in.readInt();
    }

    public String getPathToFile() {
        return this.pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    /**
     * Takes the distance in metres. Above 1000 it is shown in km with one decimal, so 1500.0 gives
     * "1.5km", with the decimal mark from the default locale. Exactly 0 gives "". Otherwise the
     * cast drops the fraction, so 999.9 gives "999m" and exactly 1000.0 gives "1000m".
     */
    public String getDistance() {
        if (this.distance > 1000.0d) {
            return new DecimalFormat("#.0").format(this.distance / 1000.0d) + "km";
        } else if (this.distance == 0.0d) {
            return "";
        } else {
            return ((int) this.distance) + "m";
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSummary() {
        return this.summary == null ? "" : this.summary;
    }

    /**
     * Null-safe for display. getPointMarker below returns the raw value, which can be null.
     */
    public String getMarker() {
        return this.pointMarker == null ? "" : this.pointMarker;
    }

    public String getPointMarker() {
        return this.pointMarker;
    }

    public String getLocation() {
        return this.location;
    }

    public String getOption1() {
        return this.option1;
    }

    public void setOption1(String option) {
        this.option1 = option;
    }

    public String getOption2() {
        return this.option2;
    }

    public void setOption2(String option) {
        this.option2 = option;
    }

    public String getOption3() {
        return this.option3;
    }

    public void setOption3(String option) {
        this.option3 = option;
    }

    public String getOption4() {
        return this.option4;
    }

    public void setOption4(String option) {
        this.option4 = option;
    }

    /**
     * The int field is boxed, so this never returns null.
     */
    public Integer getUserId() {
        return this.userId;
    }

    public Boolean isApproved() {
        return this.approved;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    // Must write in the same order the Parcel constructor reads.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.location);
        dest.writeString(this.themeId);
        dest.writeString(this.theme);
        dest.writeString(this.lastUpdate);
        // Writes the presence flag that the Parcel constructor checks before it reads orderValue.
        if (this.orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.orderValue);
        }
        dest.writeString(this.option1);
        dest.writeString(this.option2);
        dest.writeString(this.option3);
        dest.writeString(this.option4);
        dest.writeString(this.pointMarker);
        dest.writeString(this.pathToFile);
        dest.writeDouble(this.distance);
        dest.writeString(this.summary);
        // The boolean is stored as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.approved ? 1 : 0));
        dest.writeInt(this.userId);
    }
}
