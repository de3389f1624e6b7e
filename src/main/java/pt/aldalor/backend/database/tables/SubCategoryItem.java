/*
 * A subcategory grouping info items. Its shared columns come from Item, and it adds its own order
 * and theme.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SubCategoryItem")
public class SubCategoryItem extends Item {
    /**
     * Boxed so a missing order stays null.
     */
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;
    // Set from the requested theme, accents stripped, when synced
    @DatabaseField
    private String theme;

    /**
     * Lets ORMLite and Gson create instances.
     */
    protected SubCategoryItem() {
    }

    public String getTheme() {
        return this.theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
