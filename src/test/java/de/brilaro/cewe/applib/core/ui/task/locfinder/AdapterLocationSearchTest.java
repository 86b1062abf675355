/*
 * Gives AdapterLocationSearch stores from two sources, the list passed to setJPEGMetaLocations and
 * the answer of an XTCIStubServer on a local port, and checks the order of the results, filtering
 * by the locale's country and the flags the adapter reports. The search helper polls
 * hasFirstRequestFinished while draining the main looper, because the request runs in the
 * background and results reach the adapter through the main thread. The last test points at a port
 * where nothing answers and checks that this ends as finished, but not as a valid search without
 * result.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.model.InnerElementDouble;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;

import de.brilaro.core.collections.TypedMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xtcistub.XTCIStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdapterLocationSearchTest {

    /**
     * Fills in only the name, ISO country and coordinates, which are the fields the filtering and
     * sorting use.
     */
    private static StoreLocation store(String name, String country, double lat, double lng) {
        StoreLocation s = new StoreLocation();
        s.setName(new InnerElementString(name));
        s.setIsoCountry(new InnerElementString(country));
        s.setLatitude(new InnerElementDouble(lat));
        s.setLongitude(new InnerElementDouble(lng));
        return s;
    }

    /**
     * The settings of the order server's stand-in (started on a free port) for the keyaccount
     * whose stores it names.
     */
    private static CWCXTCIService orderServer() throws IOException {
        // Port 0 lets the operating system pick a free port; getUrl then reports the address
        // actually bound.
        XTCIStubServer server = new XTCIStubServer(0);
        server.start();
        CWCXTCIService config = new CWCXTCIService(new TypedMap());
        config.getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue(server.getUrl());
        // The first test expects exactly one entry from the server for this keyaccount.
        config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(1003);
        return config;
    }

    /**
     * Searches and waits until the adapter has the result (the order server is asked in the
     * background).
     */
    private static void search(AdapterLocationSearch adapter, LocationQuery query, LatLng center) throws InterruptedException {
        adapter.search(query, center);
        // At most 500 rounds of 10 ms, about 5 s. On timeout the loop simply ends and the
        // assertions that follow fail.
        for (int i = 0; i < 500 && !adapter.hasFirstRequestFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchListsTheStoresOfTheCountryNearestFirst() throws Exception {
        // With Locale.GERMANY only DE stores count, so the NL store is dropped.
        AdapterLocationSearch adapter = new AdapterLocationSearch(RuntimeEnvironment.application, Locale.GERMANY);
        // The list is given far, abroad, near, so the order checked below comes from the adapter's
        // own sorting.
        adapter.setJPEGMetaLocations(Arrays.asList(
                store("far", "DE", 52.52, 13.40),
                store("abroad", "NL", 53.22, 6.56),
                store("near", "DE", 53.14, 8.21)));

        // "near" differs from this centre by only 0.01 in longitude, while "far" lies several
        // degrees away, so near sorts before far.
        LatLng oldenburg = new LatLng(53.14, 8.22);
        search(adapter, LocationQuery.queryStores(orderServer()), oldenburg);

        // the order server's German store with a position (in Oldenburg) among them
        assertEquals(3, adapter.getCount());
        // The server's store is expected ahead of "near", so it is the nearest of the three.
        assertEquals("Fotoshop Oldenburg", adapter.getItem(0).getStoreLocation().getName().getValue());
        assertEquals("near", adapter.getItem(1).getStoreLocation().getName().getValue());
        assertEquals("far", adapter.getItem(2).getStoreLocation().getName().getValue());
        // The adapter keeps the last search centre as its point of interest.
        assertEquals(oldenburg, adapter.getLastKnownPointOfInterest());
        assertFalse(adapter.hasFinishedValidSearchWithoutResult());
    }

    @Test
    public void searchWithoutMatchingStoreReportsNoResult() throws Exception {
        // Locale.ITALY excludes the only given store, which is DE, and the search asks for
        // printers instead of stores.
        AdapterLocationSearch adapter = new AdapterLocationSearch(RuntimeEnvironment.application, Locale.ITALY);
        adapter.setJPEGMetaLocations(Arrays.asList(store("near", "DE", 53.14, 8.21)));
        // The flag starts false, so the true value later comes from the search itself.
        assertFalse(adapter.hasFirstRequestFinished());

        search(adapter, LocationQuery.queryPrinters(orderServer()), new LatLng(41.9, 12.5));

        assertEquals(0, adapter.getCount());
        assertTrue(adapter.hasFinishedValidSearchWithoutResult());
    }

    @Test
    public void searchWithoutOrderServerDoesNotReportNoStores() throws Exception {
        AdapterLocationSearch adapter = new AdapterLocationSearch(RuntimeEnvironment.application, Locale.GERMANY);
        // no order server answers on this port
        CWCXTCIService config = new CWCXTCIService(new TypedMap());
        // Port 1 on loopback is expected to refuse the connection; no keyaccount is set.
        config.getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue("http://127.0.0.1:1/");

        search(adapter, LocationQuery.queryStores(config), new LatLng(53.14, 8.22));

        // A failed request still counts as finished, so the polling loop ends early.
        assertTrue(adapter.hasFirstRequestFinished());
        // A connection failure must not be reported as a valid search that found nothing.
        assertFalse(adapter.hasFinishedValidSearchWithoutResult());
    }
}
