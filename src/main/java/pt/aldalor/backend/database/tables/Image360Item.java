/*
 * Maps the Image360Item table: an id key and a nullable order value, built through the protected
 * constructor.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Image360Item")
public class Image360Item {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private Integer order_value;

    protected Image360Item() {
    }
}
