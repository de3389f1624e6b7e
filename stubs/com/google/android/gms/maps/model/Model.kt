// Stand-in for the Maps SDK's model classes (no map renderer here): plain holders of what the app hands
// the map; markers and overlays take themselves off their map's list when removed.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import java.net.URL

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class Marker internal constructor(private val markers: MutableList<Marker>, val options: MarkerOptions) {
    var isVisible = true

    fun remove() {
        markers.remove(this)
    }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

interface TileProvider

/**
 * No tile is ever fetched here, where the Maps SDK calls getTileUrl for each tile it draws.
 */
abstract class UrlTileProvider(val width: Int, val height: Int) : TileProvider {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?
}

class TileOverlayOptions {
    var tileProvider: TileProvider? = null
        private set

    fun tileProvider(tileProvider: TileProvider) = apply { this.tileProvider = tileProvider }
}

class TileOverlay internal constructor(private val overlays: MutableList<TileOverlay>, val options: TileOverlayOptions) {
    fun remove() {
        overlays.remove(this)
    }
}
