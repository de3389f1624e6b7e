/*
 * A typed ORMLite DAO for images, adding nothing to Dao.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.dao.Dao;

public interface ImageDao<T, ID> extends Dao<T, ID> {
}
