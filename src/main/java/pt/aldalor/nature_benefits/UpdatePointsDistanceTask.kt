/*
 * Recomputes and saves each interest point's straight-line distance from one location on a
 * background thread, reading and writing rows through the app database's interest-point DAO.
 */
package pt.aldalor.nature_benefits

import android.location.Location
import android.os.AsyncTask

import java.sql.SQLException

class UpdatePointsDistanceTask(
    private val location: Location?
) : AsyncTask<Void, Void, Void>() {

    // Stores each interest point's distance to the given location
    override fun doInBackground(vararg params: Void): Void? {
        try {
            // An SQLException while loading the rows skips every update; a failure on one point is
            // printed and the loop moves on to the next.
            val points = App.instance.database.interestPointsDao.queryForAll()

            for (point in points) {
                try {
                    val dest = Location(point.title)
                    dest.latitude = point.latitude.toDouble()
                    dest.longitude = point.longitude.toDouble()

                    // distanceTo gives metres as a Float, widened to Double for storage.
                    point.setDistance(dest.distanceTo(location).toDouble())

                    App.instance.database.interestPointsDao.update(point)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onPostExecute(aVoid: Void?) {}
}
