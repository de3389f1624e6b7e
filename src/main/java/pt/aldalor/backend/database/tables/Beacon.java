/*
 * Maps the Beacon table with only its id key; ORMLite builds rows through the protected
 * constructor.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Beacon")
public class Beacon {
    @DatabaseField(id = true)
    private int id;

    protected Beacon() {
    }
}
