/*
 * Loads the mosque tab of MainActivity against the server StubServerRule provides, with Play
 * Services shadows that report availability, accept the location settings and return a
 * configurable last location. openMosqueTab writes the coordinates and the radius progress to
 * default preferences before the activity starts, so the fragment reads them when it loads.
 * Responses arrive on Volley threads, so the tests poll with waitFor instead of idling the looper,
 * and row binds holders by hand rather than relying on layout. The tests cover ordering and
 * paging, the error cases, a page marked visible before its view exists, and renewing the
 * location.
 */
package com.daldanor.azan.zikr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.PlayServicesShadows;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.StubServerRule;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.adapter.MosqueAdapter;
import com.android.volley.NetworkDispatcher;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;



/** Nearby mosques, directions and renew location against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Available.class, PlayServicesShadows.SettingsOk.class,
        PlayServicesShadows.LastLocation.class})
public class MosqueTest {

    // A class rule, so one server serves every test in the class.
    @ClassRule
    public static final StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private MosqueFragment openMosqueTab(double latitude, double longitude, int progress) {
        // Coordinates are stored as raw long bits of the double, so readers must decode them with
        // longBitsToDouble; progress 4 is the 5 km radius the first test notes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("latitude", Double.doubleToRawLongBits(latitude))
                .putLong("longitude", Double.doubleToRawLongBits(longitude))
                .putInt("last_progress_value", progress).commit();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("hot_link", "mosque")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MosqueFragment) return (MosqueFragment) f;
        throw new AssertionError("no mosque tab");
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding directly yields any position, such as row 20, whether or not the
        // list has laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void nearestFirstThenNextPageThenDirections() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MosqueFragment fragment = openMosqueTab(21.4225, 39.8262, 4); // Mecca, 5 km
        final RecyclerView list = fragment.getView().findViewById(R.id.mosque_recycler);
        waitFor(() -> list.getAdapter() != null);
        final MosqueAdapter adapter = (MosqueAdapter) list.getAdapter();
        assertEquals(21, adapter.getItemCount()); // 20 mosques + the "next page" row
        assertEquals("Masjid al-Haram",
                ((TextView) row(list, 0).itemView.findViewById(R.id.mosque_name)).getText().toString());
        // The first 20 entries have non-decreasing getAccuracy, the order the adapter keeps its
        // mosques in.
        for (int i = 1; i < 20; i++)
            assertTrue(adapter.mosques.get(i - 1).getAccuracy() <= adapter.mosques.get(i).getAccuracy());

        row(list, 20).itemView.findViewById(R.id.next_page).performClick();
        // The next-page request replaces the extra row with the second page's mosques: 22 in all,
        // and no further row because that page has no token.
        waitFor(() -> adapter.mosques.size() > 20);
        assertEquals(22, adapter.getItemCount()); // the last page has no token, so no extra row

        row(list, 0).itemView.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Tapping a mosque opens directions in a chooser, with the mosque's coordinates as the
        // daddr of the maps URL.
        assertEquals("http://maps.google.com/maps?f=d&hl=en&daddr=21.4225,39.8262",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void noNetworkNoPermissionNoMosques() throws Exception {
        MosqueFragment fragment = openMosqueTab(51.5074, -0.1278, 0); // London: none in the data
        // Without the permission, opening the tab requests fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final TextView error = fragment.getView().findViewById(R.id.mosque_error_text);
        shadowOf(activity).clickMenuItem(R.id.refresh_mosque);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.no_mosque_found), error.getText().toString());
        // A second load goes through the same request queue: no more dispatcher threads.
        long dispatchers = volleyDispatchers();
        shadowOf(activity).clickMenuItem(R.id.refresh_mosque);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(dispatchers, volleyDispatchers());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.refresh_mosque);
        // With no network the error text is set at once, so no wait is needed before the check.
        assertEquals(app.getString(R.string.no_connection), error.getText().toString());
    }

    private static long volleyDispatchers() {
        // Scans every live thread for Volley's NetworkDispatcher.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void pageMarkedVisibleBeforeItsViewLoadsWithIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMosqueTab(21.4225, 39.8262, 0);
        // A pager marks its first page visible before the transaction that adds it is committed.
        MosqueFragment first = MosqueFragment.newInstance();
        // The hint is set before the fragment has a view; the list must still load once commitNow
        // creates it.
        first.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commitNow();
        final RecyclerView list = first.getView().findViewById(R.id.mosque_recycler);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Masjid al-Haram",
                ((TextView) row(list, 0).itemView.findViewById(R.id.mosque_name)).getText().toString());
    }

    @Test
    public void renewLocationSavesCityThenReloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MosqueFragment fragment = openMosqueTab(21.4225, 39.8262, 0);
        final RecyclerView list = fragment.getView().findViewById(R.id.mosque_recycler);
        // Read by the LastLocation shadow when renew asks for the last location, so it is set
        // before the menu click.
        PlayServicesShadows.LastLocation.location = new Location("fused");
        PlayServicesShadows.LastLocation.location.setLatitude(30.0444); // Cairo
        PlayServicesShadows.LastLocation.location.setLongitude(31.2357);
        shadowOf(activity).clickMenuItem(R.id.renew_location);
        // The wait ends only when the first mosque is the one near the new coordinates, so the old
        // list cannot satisfy it.
        waitFor(() -> list.getAdapter() != null
                && ((MosqueAdapter) list.getAdapter()).mosques.get(0).getCityName().equals("Masjid Omar Makram"));
        // Renewing saves the new city name to cityName and reloads a single mosque, with no
        // next-page row.
        assertEquals("Egypt, Cairo", PreferenceManager.getDefaultSharedPreferences(app).getString("cityName", null));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
