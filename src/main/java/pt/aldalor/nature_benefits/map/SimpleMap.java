/*
 * Shows a list of interest points as image markers on a Google Map, and opens a custom panel over
 * the map when a marker is tapped. Items are supplied through newInstance or setItems before the
 * view exists. onCreateView schedules creation of a child map fragment and asks it for the map
 * asynchronously; onMapReady then adjusts the buttons, places the markers and positions the
 * camera. markerMap links each marker back to its item for the click handler. The "WINDOW_VISIBLE"
 * preference records whether the panel is currently shown.
 */
package pt.aldalor.nature_benefits.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.nature_benefits.App;
import pt.aldalor.nature_benefits.MainActivity;
import pt.aldalor.nature_benefits.R;
import pt.aldalor.nature_benefits.Utils;

public class SimpleMap extends Fragment implements OnMapReadyCallback {

    /**
     * This container holds the child map fragment, and the info panels are added to it and removed
     * from it.
     */
    private ViewGroup map;
    private static final int ZOOM = 15;
    /**
     * If this is still null when the map is ready, the exception is swallowed in setupLayout, and
     * no markers are placed and the camera is not moved.
     */
    private List<InterestPoint> items;
    private GoogleMap googleMap;
    /**
     * Entries are added from Glide callbacks as marker images finish loading, so right after setup
     * this map can hold fewer entries than items.
     */
    private final Map<Marker, InterestPoint> markerMap = new HashMap<>();
    private SharedPreferences preferences;

    public static Fragment newInstance(List<InterestPoint> items) {
        SimpleMap fragment = new SimpleMap();
        fragment.setItems(items);
        return fragment;
    }

    public void setItems(List<InterestPoint> items) {
        this.items = items;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_maps_simple, container, false);
        map = view.findViewById(R.id.map);

        // After a 50 ms delay, a background thread finds or creates the child map fragment.
        // Control then returns to the main thread for getMapAsync, which the Maps SDK requires.
        // Each step checks isAdded because the fragment may have been detached in the meantime.
        new Handler().postDelayed(() -> Needle.onBackgroundThread().execute(() -> {
            if(isAdded()) {
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                if(mapFragment == null) {
                    @SuppressLint("CommitTransaction")
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    mapFragment = SupportMapFragment.newInstance();
                    // commitAllowingStateLoss lets the transaction go through even if the host has
                    // already saved its state.
                    fragmentTransaction.replace(R.id.map, mapFragment).commitAllowingStateLoss();
                }
                SupportMapFragment finalMapFragment = mapFragment;
                Needle.onMainThread().execute(() -> {
                    if(isAdded()) {
                        finalMapFragment.getMapAsync(this);
                    }
                });
            }
        }), 50);

        preferences = App.Companion.getInstance().preferences;
        // A freshly created view has no panel on it, so the flag is reset here.
        preferences.edit().putBoolean("WINDOW_VISIBLE", false).apply();
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        // The buttons are configured before the markers and camera, and both steps rely on the
        // googleMap field stored above.
        setupGoogleMapsButtons();
        setupLayout();
    }

    /**
     * The camera target is chosen in this order: the location kept by MainActivity, then the first
     * item, then the map's own my-location fix, and finally a fixed fallback view. Any exception,
     * including a malformed coordinate string, is logged and leaves the camera where it was.
     */
    private void setupLayout() {
        try
        {
            setupPointsOfInterest();
            Location myCurrentLocation = MainActivity.Companion.getMyCurrentLocation();
            if(myCurrentLocation != null) {
                //Move the camera instantly to the current location with a zoom of 15.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude()), ZOOM));
            }
            else if(items.size() > 0)
            {
                // Coordinates are stored as strings, so a value that is not a number throws
                // NumberFormatException here.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( new LatLng( Double.parseDouble(items.get(0).getLatitude()), Double.parseDouble(items.get(0).getLongitude()) ), ZOOM)) ;
            }
            else if(googleMap.getMyLocation() != null)
            {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), ZOOM));
            }
            else{
                // The fallback uses zoom 7 for a wider view instead of ZOOM.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( new LatLng( 39.4322341, -8.1664325 ), 7)) ;
            }

        } catch (Exception e) {
            Log.w("POIMAP", "Entrou na excepção. Vou mostrar o erro showErrorDialog()");
        }
    }

    @SuppressLint("CheckResult")
    private void setupPointsOfInterest()
    {
        // Old markers are removed first so that a repeated setup does not duplicate them.
        for(Marker marker : markerMap.keySet()) {
            marker.remove();
        }

        markerMap.clear();

        for(int i = 0; i < items.size(); i++)
        {
            InterestPoint item = items.get(i);
            // The 45 dp marker size is converted to pixels, and Glide centre-crops each marker
            // image to that square.
            int markerSize = Utils.INSTANCE.dpToPx(45, getActivity());
            Glide.with(getActivity())
                    .asBitmap()
                    .load(item.getMarker())
                    .apply(new RequestOptions().override(markerSize, markerSize).centerCrop().placeholder(R.drawable.image_not_found))
                    .into(new SimpleTarget<Bitmap>() {
                              @Override
                              public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                  // Markers are created only when their image arrives, so they
                                  // appear one by one and in no fixed order.
                                  Marker marker = googleMap.addMarker(new MarkerOptions()
                                                                            .position(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())))
                                                                            .icon(BitmapDescriptorFactory.fromBitmap(resource)));

                                  markerMap.put(marker, item);
                              }

                              @Override
                              public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                  super.onLoadFailed(errorDrawable);
                                  // A failed image load still places a marker at the same
                                  // position, using the default icon.
                                  Marker marker = googleMap.addMarker(new MarkerOptions()
                                          .position(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude()))));

                                  markerMap.put(marker, item);
                              }
                          });
        }

        googleMap.setOnMarkerClickListener(marker -> {
            // If the marker has no entry, get returns null, and the resulting exception is caught
            // inside showInfoWindow. Returning false keeps the map's default marker-click
            // handling.
            showInfoWindow(markerMap.get(marker));
            return false;
        });
    }

    /**
     * This inflates a panel showing the item's title, description and date, plus its first image
     * from the database, and adds it to the map container. The "infoWindow" tag lets
     * hideWindowsMarker find the panel later. Any exception in the outer block, such as a null
     * image, means the panel is not added.
     */
    private void showInfoWindow(InterestPoint item)
    {
        try
        {
            preferences.edit().putBoolean("WINDOW_VISIBLE", true).apply();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View infoWindow = layoutInflater.inflate(R.layout.poi_info_window_marker, null);
            infoWindow.setTag("infoWindow");

            TextView titleTop = infoWindow.findViewById(R.id.titletop);
            titleTop.setText(item.getTitle());

            TextView subtitle1 = infoWindow.findViewById(R.id.subtitle1);
            subtitle1.setText(item.getDescription());

            TextView subtitle1Bottom = infoWindow.findViewById(R.id.subtitle1Bottom);
            subtitle1Bottom.setText(item.getFormatedDate());

            ImageView imageView = infoWindow.findViewById(R.id.imageView1);

            try
            {
                Image image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(item);
                Glide.with(SimpleMap.this)
                        .load(image.getSourceLink())
                        .apply(new RequestOptions().centerCrop().placeholder(R.drawable.image_not_found))
                        .into(imageView);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }

            // A tap on the panel queries the database again for the image and for the info item
            // whose id is parsed from option2, then opens the capture popup.
            infoWindow.findViewById(R.id.infoWindow).setOnClickListener(view -> {
                try
                {
                    Image image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(item);
                    InfoItem infoItem = App.Companion.getInstance().getDatabase().getInfoDao().queryForId(Integer.parseInt(item.getOption2()));
                    Utils.INSTANCE.showCapturePopup(getActivity(), image.getSourceLink(), infoItem, false);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            });

            // Touching the outside area removes this panel and clears the flag. Returning false
            // lets the touch continue to other handlers.
            infoWindow.findViewById(R.id.outsideView).setOnTouchListener((view, event) -> {
                map.removeView(infoWindow);
                preferences.edit().putBoolean("WINDOW_VISIBLE", false).apply();
                return false;
            });

            map.addView(infoWindow);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This removes one tagged panel if there is one and clears the flag. It then makes one hidden
     * marker visible again; since HashMap iteration order is unspecified, which hidden marker that
     * is can be any of them.
     */
    public void hideWindowsMarker()
    {
        View infoWindow = map.findViewWithTag("infoWindow");
        if(infoWindow != null)
        {
            map.removeView(infoWindow);
            preferences.edit().putBoolean("WINDOW_VISIBLE", false).apply();

            for(Marker marker : markerMap.keySet())
            {
                if(!marker.isVisible())
                {
                    marker.setVisible(true);
                    break;
                }
            }
        }
    }

    private void setupGoogleMapsButtons() {
        int margin = Utils.INSTANCE.dpToPx(10, getActivity());
        try {
            // This looks up the view with id 2 under the map container's parent and moves it to
            // the bottom right with a 10 dp margin. If anything fails, such as a missing view or
            // layout params that are not RelativeLayout params, the exception is ignored, and the
            // toolbar line below is skipped as well.
            View locationButton = ((View) map.getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, margin, margin);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
        } catch (Exception e) { }

        // The my-location layer and its button are enabled only with fine location permission;
        // without it, the button stays disabled as set in onMapReady.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }
}
