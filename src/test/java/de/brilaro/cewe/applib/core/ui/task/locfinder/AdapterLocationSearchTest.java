package de.brilaro.cewe.applib.core.ui.task.locfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.InnerElementDouble;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdapterLocationSearchTest {

    private static StoreLocation store(String name, String country, double lat, double lng) {
        StoreLocation s = new StoreLocation();
        s.setName(new InnerElementString(name));
        s.setIsoCountry(new InnerElementString(country));
        s.setLatitude(new InnerElementDouble(lat));
        s.setLongitude(new InnerElementDouble(lng));
        return s;
    }

    @Test
    public void searchListsTheStoresOfTheCountryNearestFirst() {
        AdapterLocationSearch adapter = new AdapterLocationSearch(RuntimeEnvironment.application, Locale.GERMANY);
        adapter.setJPEGMetaLocations(Arrays.asList(
                store("far", "DE", 52.52, 13.40),
                store("abroad", "NL", 53.22, 6.56),
                store("near", "DE", 53.14, 8.21)));

        LatLng oldenburg = new LatLng(53.14, 8.22);
        adapter.search(LocationQuery.queryStores(null), oldenburg);

        assertEquals(2, adapter.getCount());
        assertEquals("near", adapter.getItem(0).getStoreLocation().getName().getValue());
        assertEquals("far", adapter.getItem(1).getStoreLocation().getName().getValue());
        assertEquals(oldenburg, adapter.getLastKnownPointOfInterest());
        assertTrue(adapter.hasFirstRequestFinished());
        assertFalse(adapter.hasFinishedValidSearchWithoutResult());
    }

    @Test
    public void searchWithoutMatchingStoreReportsNoResult() {
        AdapterLocationSearch adapter = new AdapterLocationSearch(RuntimeEnvironment.application, Locale.FRANCE);
        adapter.setJPEGMetaLocations(Arrays.asList(store("near", "DE", 53.14, 8.21)));
        assertFalse(adapter.hasFirstRequestFinished());

        adapter.search(LocationQuery.queryPrinters(null), new LatLng(48.85, 2.35));

        assertEquals(0, adapter.getCount());
        assertTrue(adapter.hasFinishedValidSearchWithoutResult());
    }
}
