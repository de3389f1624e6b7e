/*
 * One named option row belonging to an InfoItem. Gson first parses it without an item. The copy
 * constructor then ties it to an item so that it can be stored, and from there it loads into the
 * item's optionsStored.
 */
package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A named extra value of an InfoItem, such as "Subtitle" or "Title_EN". DBHelper's raw SQL names
 * this table.
 */
@DatabaseTable(tableName = "Option")
public class Option {
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;
    @SerializedName("NAME")
    @DatabaseField
    private String name;
    @SerializedName("VALUE")
    @DatabaseField
    private String value;
    /**
     * The column holds the owning item's id; this is what ties the row into InfoItem's
     * optionsStored.
     */
    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    protected Option() {
    }

    /**
     * Copies an option as parsed from the server and ties it to its item.
     */
    public Option(InfoItem infoItem, Option option) {
        // The server's id is kept, so the stored row has the same key as the parsed one.
        this.id = option.id;
        this.name = option.name;
        this.value = option.value;
        this.infoItem = infoItem;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
