/*
 * Holds an advertisement from the server in the Publicity table. Its active window and auto-close
 * come from the server's fields. The local file and the counters are kept on the device. The
 * counters are read and changed through their accessors, and screens use the stored file in place
 * of the link.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Publicity")
public class Publicity {
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;
    /**
     * Boxed, so missing values stay null rather than 0.
     */
    @SerializedName("TYPE")
    @DatabaseField
    private Integer type;
    @SerializedName("ACTIVE")
    @DatabaseField
    private boolean active;
    @SerializedName("ORDER")
    @DatabaseField
    private Integer order;
    // "yyyy-MM-dd HH:mm:ss" text; null leaves that side of the active window open
    @SerializedName("START_DATE")
    @DatabaseField
    private String startDate;
    @SerializedName("END_DATE")
    @DatabaseField
    private String endDate;
    @SerializedName("SOURCE_LINK")
    @DatabaseField
    private String sourceLink;
    /**
     * Has no server name, so Gson leaves it null; it is set through setPathToFile.
     */
    @DatabaseField
    private String pathToFile;
    // autoClose is set from it when synced: on only for a positive value
    @SerializedName("AUTO_CLOSE_TIME")
    @DatabaseField
    private Integer isAutoCloseTime;
    @DatabaseField
    private boolean autoClose;
    // Counted on the device and sent by postClicksAndPrintsOfPublicity
    @DatabaseField
    private int numberOfPrints;
    /**
     * Both counters start at 0 and are changed only through their setters.
     */
    @DatabaseField
    private int numberOfClicks;

    protected Publicity() {
    }

    public int getId() {
        return this.id;
    }

    public String getSourceLink() {
        return this.sourceLink;
    }

    public String getPathToFile() {
        return this.pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    /**
     * Can be null when the server sent no auto-close time.
     */
    public Integer getIsAutoCloseTime() {
        return this.isAutoCloseTime;
    }

    public boolean getAutoClose() {
        return this.autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public int getNumberOfPrints() {
        return this.numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return this.numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
