package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.option.Option;

@DatabaseTable(tableName = "InfoItem")
public class InfoItem extends Item implements Parcelable {
    public static final Parcelable.Creator<InfoItem> CREATOR = new Parcelable.Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel source) {
            return new InfoItem(source);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };
    @SerializedName("CATEGORY")
    @DatabaseField
    private String category;
    @SerializedName("SUBCATEGORY_ID")
    @DatabaseField
    private int subcategoryId;
    @SerializedName("HIGHLIGHTED")
    @DatabaseField
    private boolean HIGHLIGHTED;
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;
    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;
    @DatabaseField
    private String lastDate;
    @SerializedName("LIKES")
    @DatabaseField
    private int likes;
    @SerializedName("SHOW_TITLE")
    @DatabaseField
    private boolean showTitle;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SubCategoryItem subCategoryItem;
    // Filled by Gson only; stored as Option rows, read back through optionsStored.
    @SerializedName("OPTIONS")
    private ArrayList<Option> options = new ArrayList<>();
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Option> optionsStored;

    /**
     * The no-argument constructor lets ORMLite and Gson create instances.
     */
    protected InfoItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The subcategory and stored options are not
     * parcelled.
     */
    protected InfoItem(Parcel in) {
        super(in);
        this.category = in.readString();
        this.subcategoryId = in.readInt();
        this.HIGHLIGHTED = in.readByte() != 0;
        this.orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastUpdate = in.readString();
        this.lastDate = in.readString();
        this.likes = in.readInt();
        this.showTitle = in.readByte() != 0;
    }

    public String getCategory() {
        return this.category;
    }

    public int getSubcategoryId() {
        return this.subcategoryId;
    }

    public String getLastUpdate() {
        return this.lastUpdate;
    }

    public String getLastDate() {
        return this.lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public int getLikes() {
        return this.likes;
    }

    public boolean isShowTitle() {
        return this.showTitle;
    }

    public SubCategoryItem getSubCategoryItem() {
        return this.subCategoryItem;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    public ArrayList<Option> getOptions() {
        return this.options;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return this.optionsStored;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Must write in the same order the Parcel constructor reads.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItemToParcel(dest);
        dest.writeString(this.category);
        dest.writeInt(this.subcategoryId);
        dest.writeByte((byte) (this.HIGHLIGHTED ? 1 : 0));
        dest.writeValue(this.orderValue);
        dest.writeString(this.lastUpdate);
        dest.writeString(this.lastDate);
        dest.writeInt(this.likes);
        dest.writeByte((byte) (this.showTitle ? 1 : 0));
    }
}
