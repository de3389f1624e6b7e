package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CalendarItem")
public class CalendarItem extends Item implements Parcelable {
    public static final Parcelable.Creator<CalendarItem> CREATOR = new Parcelable.Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel source) {
            return new CalendarItem(source);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };
    @SerializedName("HIGHLIGHTED")
    @DatabaseField
    private boolean HIGHLIGHTED;
    // Server start timestamp, "yyyy-MM-dd'T'HH:mm:ss"
    @SerializedName("START_DATE")
    @DatabaseField
    private String startDateFromJson;
    // Duration as "HH:mm:ss"
    @SerializedName("TIME")
    @DatabaseField
    private String time;
    @DatabaseField
    private long beginTimeInMillis;
    @DatabaseField
    private long endTimeInMillis;
    @SerializedName("LIKES")
    @DatabaseField
    private int likes;

    /**
     * The no-argument constructor lets ORMLite and Gson create instances.
     */
    protected CalendarItem() {
    }

    protected CalendarItem(Parcel in) {
        super(in);
        this.HIGHLIGHTED = in.readByte() != 0;
        this.startDateFromJson = in.readString();
        this.time = in.readString();
        this.beginTimeInMillis = in.readLong();
        this.endTimeInMillis = in.readLong();
        this.likes = in.readInt();
    }

    public String getStartDateFromJson() {
        return this.startDateFromJson;
    }

    public String getTime() {
        return this.time;
    }

    public long getBeginTimeInMillis() {
        return this.beginTimeInMillis;
    }

    public void setBeginTimeInMillis(long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return this.endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public int getLikes() {
        return this.likes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Must write in the same order the Parcel constructor reads.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItemToParcel(dest);
        dest.writeByte((byte) (this.HIGHLIGHTED ? 1 : 0));
        dest.writeString(this.startDateFromJson);
        dest.writeString(this.time);
        dest.writeLong(this.beginTimeInMillis);
        dest.writeLong(this.endTimeInMillis);
        dest.writeInt(this.likes);
    }
}
