/*
 * The DAO class that Image's table annotation names, so ORMLite builds image DAOs from it.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ImageDaoImpl extends BaseDaoImpl<Image, Integer> implements ImageDao<Image, Integer> {

    /**
     * ORMLite calls this with the connection and the Image class.
     */
    public ImageDaoImpl(ConnectionSource connectionSource, Class<Image> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
