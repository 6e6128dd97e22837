/*
 * Shows an osmdroid map with pins for calls stored in the "calls" table. onActivityCreated sets up
 * the MapView and a GPS location overlay, asking for fine-location permission under request code
 * 105, and restores a saved centre and zoom. It then plots either the single call passed in the
 * "mappoints" string-array extra or, on a background thread, every call not hidden by hflag. Pin
 * coordinates come from stored latitude and longitude or, when those are zero, from Geocoder
 * lookups, and the all-calls path writes the geocoded values back. The map's tag records whether a
 * saved state or the first GPS fix already centred the map, so the all-calls path does not move
 * it. Tapping a pin shows a single caption overlay, whose slot in the overlay list is kept in
 * captionListLocation.
 */
package com.pelronix.servicetime;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapperFrag extends Fragment {

    MapView map;
    IMapController mapController;
    MyLocationNewOverlay mLocationOverlay;

    /**
     * Index of the caption overlay in map.getOverlays(), or -1 until the first pin tap. Later taps
     * replace the overlay at this index, so only one caption is shown at a time.
     */
    int captionListLocation = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mapfragmain, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Nulls make extras[1] read as null when no mappoints extra is present. plotOneCall uses
        // index 1 as the address, 2 as the title and 3 and 4 as latitude and longitude.
        String[] extras = new String[]{null,null,null,null,null};
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            if(intent.hasExtra("com.pelronix.servicetime.mappoints")) {
                Bundle bun = intent.getExtras();
                extras = bun.getStringArray("com.pelronix.servicetime.mappoints");
            }
        }
        map=(MapView)getActivity().findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        mapController = map.getController();
        mapController.setZoom(14);

        mLocationOverlay = new MyLocationNewOverlay(getActivity(),new GpsMyLocationProvider(getActivity()),map);
        // Without the permission, location tracking starts only from onRequestPermissionsResult,
        // and only if the user grants it.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
        }
        else
        {
            mLocationOverlay.enableMyLocation();
        }

        if(savedState!=null)
        {
            if(savedState.getDoubleArray("lastmaploc") != null) {
                // The saved array is latitude, longitude, zoom, in the order onSaveInstanceState
                // writes it. The zoom is cast back to an int.
                GeoPoint center = new GeoPoint(savedState.getDoubleArray("lastmaploc")[0], savedState.getDoubleArray("lastmaploc")[1]);
                mapController.setCenter(center);
                mapController.setZoom((int) savedState.getDoubleArray("lastmaploc")[2]);
                // Marks the centre as restored, so plotAllCalls does not animate away from it.
                map.setTag("issavedstate");
            }
        }
        else if(extras[1] == null)
        {
            // Only on a fresh start that shows all calls: the first GPS fix centres the map and
            // tags it, so plotAllCalls leaves that centre alone.
            mLocationOverlay.runOnFirstFix(new Runnable() {
                public void run() {
                    mapController.setCenter(mLocationOverlay.getMyLocation());
                    map.setTag("ismylocset");
                }
            });
        }

        // Added before any pin or caption overlay, so those sit later in the overlay list.
        this.map.getOverlays().add(this.mLocationOverlay);

        if(extras[1] != null)
        {
            plotOneCall(extras);
        }
        else {
            plotAllCalls();
        }
    }
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only for a latitude other than zero. Otherwise nothing is restored and the
        // normal centring applies.
        if(map.getMapCenter().getLatitude() != 0)
            savedInstanceState.putDoubleArray( "lastmaploc", new double[]{map.getMapCenter().getLatitude(),map.getMapCenter().getLongitude(),map.getZoomLevel()});
    }

    /**
     * Draws a two-line caption box above a pin's position. defcap must be either empty, which
     * draws nothing, or hold at least two strings, since indices 0 and 1 are read.
     */
    private class pinCaptionOverlay extends Overlay
    {
        IGeoPoint mapCaptionLocation;
        String[] mDefCaption;
        public pinCaptionOverlay(Context ctx, IGeoPoint mapCaptionLocation, String[] defcap) {

            super( ctx );
            this.mapCaptionLocation = mapCaptionLocation;
            mDefCaption = defcap;
        }

        protected void draw(Canvas c, MapView osmv, boolean shadow) {
            if (mDefCaption.length == 0) {
                return;
            }
            // The box is sized to the longer of the two caption lines
            String longestLine = mDefCaption[0].length() > mDefCaption[1].length() ? mDefCaption[0] : mDefCaption[1];
            Paint paint = new Paint();
            Point screenPoint = new Point();
            Projection projection = osmv.getProjection();
            projection.toPixels(mapCaptionLocation, screenPoint);
            // Multiplying by scaledDensity makes the text and offsets follow the display density
            // and the user's font scale.
            final float scale = getResources().getDisplayMetrics().scaledDensity;
            paint.setTextSize(13 * scale);

            paint.setTextScaleX(1.f);
            paint.setAntiAlias(true);
            // Example: with scale 2 the text size is 26 px. A longest line measuring 200 px gives
            // textWidth 210 and textHeight 36, so xpos = x − 110 and ypos = y − 36 − 5 − 58 = y −
            // 99. The box is 220 px wide and 72 px tall, and its bottom edge sits 27 px above the
            // pin point.
            final int textWidth = (int) (paint.measureText(longestLine) + 10);
            final int textHeight = (int) (paint.getTextSize() + 10);
            int xpos = screenPoint.x - textWidth / 2 - 5;
            int ypos = (int) (screenPoint.y - textHeight - 5 - 29 * scale);
            RectF roundRect = new RectF(xpos,ypos,xpos + textWidth + 10,ypos + textHeight * 2);
            paint.setStyle( Paint.Style.FILL );
            // Translucent white fill first, then an opaque black outline with a larger corner
            // radius drawn over it.
            paint.setARGB(180, 255, 255, 255);
            c.drawRoundRect(roundRect, 5.0f, 5.0f, paint);
            paint.setStyle( Paint.Style.STROKE );
            paint.setARGB(255, 0, 0, 0);
            c.drawRoundRect(roundRect, 15.0f, 15.0f, paint);
            c.drawText (mDefCaption[0], xpos + 10,
                    ypos + textHeight - 8, paint);
            // The second line sits one text size plus 5 px below the first.
            c.drawText (mDefCaption[1], xpos + 10,
                    ypos + textHeight - 8 + (5 + paint.getTextSize()), paint);

        }
    }


    /**
     * Puts all pins into one itemized overlay drawn with the custom marker. A single tap builds a
     * caption from the tapped item's title and snippet.
     */
    private void CreatePinOverlays(final ArrayList<OverlayItem> myPinList) {
        MapOverlay2 mMyLocationOverlay = new MapOverlay2(myPinList, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
        {
            // The index the listener receives refers to this same list that was handed to the
            // overlay, so allPins.get(index) is the tapped item.
            ArrayList<OverlayItem> allPins = myPinList;
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                Overlay loadedCaption = new pinCaptionOverlay(getActivity(), allPins.get(index).getPoint(),new String[]{allPins.get(index).getTitle(),allPins.get(index).getSnippet()});

                // Replace the existing caption overlay, or add one the first time
                if (captionListLocation > -1)
                {
                    // Removing and re-inserting at the same index keeps captionListLocation valid,
                    // as long as no overlay is added or removed ahead of that slot.
                    map.getOverlays().remove(captionListLocation);
                    map.invalidate();
                    map.getOverlays().add(captionListLocation, loadedCaption);
                }
                else
                {
                    // The list size before the add equals the index the new caption will take.
                    captionListLocation = map.getOverlays().size();
                    map.getOverlays().add(loadedCaption);
                }
                map.invalidate();
                return false;
            }
            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        }, new CustomResourceProxy( getActivity() ));
        map.getOverlays().add(mMyLocationOverlay);
        map.postInvalidate();
    }
    /**
     * Serves R.drawable.mapmarker3 for the default marker bitmap and for the person drawable.
     * Every other resource falls back to the default proxy.
     */
    public class CustomResourceProxy extends DefaultResourceProxyImpl {

        private final Context mContext;

        public CustomResourceProxy(Context pContext) {
            super(pContext);
            mContext = pContext;
        }

        @Override
        public Bitmap getBitmap(final bitmap pResId) {
            switch (pResId) {
                case marker_default:
                    return BitmapFactory.decodeResource(mContext.getResources(),R.drawable.mapmarker3);
                default:
                    return super.getBitmap(pResId);
            }
        }

        @Override
        public Drawable getDrawable(final bitmap pResId) {
            switch (pResId) {
                case person:
                    return mContext.getResources().getDrawable(R.drawable.mapmarker3);
                default:
                    return super.getDrawable(pResId);
            }
        }
    }

    /**
     * Thin pass-through to ItemizedIconOverlay. createItem returns the superclass item unchanged.
     */
    public class MapOverlay2 extends ItemizedIconOverlay {
        public MapOverlay2(final List<OverlayItem> aList,final org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemTapListener, final ResourceProxy pResourceProxy) {
            super(aList, pOnItemTapListener, pResourceProxy);
        }
        @Override
        protected OverlayItem createItem(int i) {
            OverlayItem tempItem = super.createItem(i);
            return tempItem;
        }
    }

    // With a non-empty second argument, addy and geozip are latitude and longitude
    private List<Address> geoFromAddy(String addy,String geozip)
    {

        // Starts empty, so any exception from the Geocoder, or a NumberFormatException from
        // coordinates that cannot be parsed, ends in an empty list.
        List<Address> addresses = new ArrayList<>();

        try {
            Geocoder fwdGeo = new Geocoder(getActivity());
            String query = addy + " " + geozip;
            // Example: ("51.5", "-0.12") does a reverse lookup, while ("12 Main St", "") does a
            // forward lookup of "12 Main St ". Either asks for at most one result.
            if(geozip.length() > 0)
                addresses = fwdGeo.getFromLocation(Double.valueOf(addy), Double.valueOf(geozip), 1);
            else
                addresses = fwdGeo.getFromLocationName(query, 1);
        } catch (Exception e) {

        }
        // The geocoder answers null when nothing matches
        return addresses == null ? new ArrayList<Address>() : addresses;

    }

    /**
     * Column order is relied on: plotAllCalls reads indices 0–6 as address parts, 11 as name and
     * 12 as lastactivitydate. Rows with hflag 1 are excluded, and rows with a null hflag are kept.
     */
    private Cursor getCallData() {
        String query;
        DBControl dbCon;
        dbCon = new DBControl(getActivity());
        dbCon.open("calls");
        query = "SELECT address,streetname,address2,address3,city,state,zip,hflag,_id,latitude,longitude,name,lastactivitydate FROM calls WHERE (hflag <> 1 OR hflag IS NULL)";
        query += " " ;
        Cursor cur = dbCon.queryDb("calls", query);
        dbCon.close();
        return cur;
    }

    /**
     * Database reads and Geocoder lookups, which block on I/O, run on a worker thread. Only the
     * finished pin list is handed to the UI thread.
     */
    private void plotAllCalls() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

               Cursor cursor = null;
               DBControl dbCont = null;
               try {
                   final ArrayList<OverlayItem> myPinList = new ArrayList<OverlayItem>();
                   cursor = getCallData();
                   if (cursor != null) {

                       dbCont = new DBControl(getContext());

                       dbCont.open("calls");
                       String comDate = "";
                       final SharedPreferences prefs;
                       prefs = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
                       // Counts down the rows still to be assigned to batches.
                       int numcalls = cursor.getCount();
                       int progcoords = 0;
                       final AddressConvert convAddy = new AddressConvert();

                       // Process the calls in batches of up to three
                       while (true) {
                           progcoords = 0;
                           // Example: 7 rows give batches of 3 (4 left), 3 (1 left) and then 1.
                           // The loop stops once isAfterLast reports the cursor has moved past the
                           // final row.
                           if (numcalls > 2) {
                               progcoords = 3;
                               numcalls -= progcoords;
                           } else {
                               progcoords = numcalls;
                           }

                           // The int locale preference is passed as a string to AddressConvert,
                           // which builds the address text used for geocoding and for the pin
                           // snippet.
                           String currentLocale = String.valueOf(prefs.getInt("localePref", 0));
                           for (int i = 0; i < progcoords; ++i) {
                               String curAddress = convAddy.Convert(currentLocale, new String[]{"", "", cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)}, true);
                               List<Address> curGeoAddy = null;
                               // A latitude of zero counts as "not stored". Those rows are geocoded
                               // by address and the result is written back, so later runs skip that
                               // lookup.
                               if (cursor.getDouble(cursor.getColumnIndex("latitude")) != 0) {
                                   curGeoAddy = geoFromAddy(String.valueOf(cursor.getDouble(cursor.getColumnIndex("latitude"))), String.valueOf(cursor.getDouble(cursor.getColumnIndex("longitude"))));
                               } else {
                                   curGeoAddy = geoFromAddy(curAddress, "");

                                   // Store the geocoded coordinates for later use
                                   if (curGeoAddy.size() > 0) {
                                       dbCont.modifyNew("calls", cursor.getInt(cursor.getColumnIndex("_id")), new int[]{17, 18}, new String[]{String.valueOf(curGeoAddy.get(0).getLatitude()), String.valueOf(curGeoAddy.get(0).getLongitude())});
                                   }
                               }

                               if (!curGeoAddy.isEmpty()) {

                                   String citName = "";
                                   // Column 12 holds milliseconds. When present, the title becomes
                                   // the name followed by " - (" plus abbreviated month, day and
                                   // year plus ")".
                                   if (cursor.getString(12) != null) {
                                       Calendar cal = new GregorianCalendar();
                                       cal.setTimeInMillis(cursor.getLong(12));
                                       comDate = " - (" + String.format("%tb %te, %tY", cal, cal, cal) + ")";
                                       citName = cursor.getString(11) + comDate;
                                   } else {
                                       citName = cursor.getString(11);
                                   }

                                   // Example: a 50-character address is cut to its first 40
                                   // characters plus "...", 43 in all.
                                   if (curAddress.length() > 40) {
                                       curAddress = curAddress.substring(0, 40) + "...";
                                   }
                                   // This GeoPoint constructor takes microdegrees, so a latitude
                                   // of 51.5 becomes 51500000.
                                   myPinList.add(new OverlayItem(citName, curAddress, new GeoPoint((int) (curGeoAddy.get(0).getLatitude() * 1E6), (int) (curGeoAddy.get(0).getLongitude() * 1E6))));

                               }
                               // The cursor advances even when no location was found, so such a
                               // row just gets no pin.
                               cursor.moveToNext();
                           }
                           if (cursor.isAfterLast()) {
                               break;
                           }
                       }

                       if (myPinList.size() > 0) {
                           // The map is only changed on the UI thread
                           getActivity().runOnUiThread(new Runnable() {
                               public void run() {
                                   CreatePinOverlays(myPinList);
                                   // Centres on the first pin only when neither a saved state nor
                                   // a GPS fix has already set the tag.
                                   if (map.getTag() != "issavedstate" && map.getTag() != "ismylocset")
                                       mapController.animateTo(myPinList.get(0).getPoint());
                               }
                           });
                       }
                   }
               }
               catch (Exception e)
               {
                   System.out.println("===================================" + e);
               }
               finally
               {
                   // Both the cursor and the second database handle are closed whether the loop
                   // finished or threw.
                   if (cursor != null) cursor.close();
                   if (dbCont != null) dbCont.close();
               }
            }
        });
        thread.setPriority(10);
        thread.setDaemon(false);
        // The toast is shown on the UI thread before the worker starts.
        Toast.makeText(getActivity(), R.string.mapper_mpaaingwait_toast, Toast.LENGTH_LONG).show();
        thread.start();
    }

    /**
     * Runs on the UI thread, so an address lookup here happens synchronously.
     */
    private void plotOneCall(String[] extras) {
        // Starts at 0,0 but is only used to centre the map once a pin has been added.
        GeoPoint singleGp = new GeoPoint(0,0);
        ArrayList<OverlayItem> myPinList = new ArrayList<OverlayItem>();

        String desc = extras[1];
        if (desc.length() > 40)
        {
            desc = desc.substring( 0, 40 ) + "...";
        }

        // Stored coordinates are used if either value is not zero; otherwise the address is
        // geocoded.
        if(Double.valueOf(extras[3]) != 0 || Double.valueOf(extras[4]) != 0)
        {
            singleGp = new GeoPoint(Double.valueOf(extras[3]).doubleValue(),Double.valueOf(extras[4]).doubleValue());
            myPinList.add(new OverlayItem(extras[2], desc, singleGp));
        }
        else
        {
            List<Address> curGeoAddy = geoFromAddy(extras[1], "");
            if(curGeoAddy.size() > 0) {
                singleGp = new GeoPoint(curGeoAddy.get(0).getLatitude(), curGeoAddy.get(0).getLongitude());
                myPinList.add(new OverlayItem(extras[2], desc, singleGp));
            }
        }

        if (myPinList.size() > 0) {
            CreatePinOverlays(myPinList);
            // Setting the centre here overrides any centre restored from saved state in
            // onActivityCreated.
            mapController.setCenter(singleGp);

        }
        else {
            Toast.makeText( getActivity(), R.string.mapper_nocalllocation_toast, Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate( R.menu.actionbarnav_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // Location updates are stopped before the activity closes.
                mLocationOverlay.disableMyLocation();
                getActivity().finish();
                return true;
            case R.id.ab_mylocmenu:
                // Animates only when a fix exists and tracking is on, so the button does nothing
                // before permission is granted or a first fix arrives.
                if (mLocationOverlay.getMyLocation()!=null && mLocationOverlay.isMyLocationEnabled()) {
                    GeoPoint myCurrentLocation = mLocationOverlay.getMyLocation();
                    map.getController().animateTo( myCurrentLocation );
                }
                return true;

        }
        // Every menu item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in onActivityCreated.
            case 105: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationOverlay.enableMyLocation();
                } else {
                    Toast.makeText(getActivity(), R.string.mapper_gpsdisabled_toast, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
