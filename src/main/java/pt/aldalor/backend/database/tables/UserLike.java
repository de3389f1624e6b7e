/*
 * Records one like by one user in the UserLike table. Its key says which kind of item and which
 * item was liked, and by whom.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The id joins type, item and user, so storing the same like again replaces the row.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private int itemId;
    @DatabaseField
    private int userId;
    // "Info" or "Calendar"
    @DatabaseField
    private String itemType;

    protected UserLike() {
    }

    public UserLike(int itemId, String itemType, int userId) {
        // For example itemType "Info", itemId 12 and userId 3 give "Info_12_3".
        this.id = itemType + "_" + itemId + "_" + userId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.userId = userId;
    }

    /**
     * Any item that is not a CalendarItem is liked as "Info".
     */
    public UserLike(Item item, int userId) {
        // A SubCategoryItem is also stored as "Info", since only CalendarItem gets "Calendar".
        this(item.getId(), item instanceof CalendarItem ? "Calendar" : "Info", userId);
    }
}
