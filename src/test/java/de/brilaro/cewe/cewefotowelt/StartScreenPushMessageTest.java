/*
 * Checks that a push message reaches the service that the manifest registers and posts a
 * notification. It builds the Firebase messaging intent with a title and a body, resolves the one
 * service for it, starts that service through Robolectric, and reads the first posted
 * notification's title and the intent its tap sends.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import de.brilaro.cewe.applib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message, delivered to the service that the manifest registers for it, shows its
 * notification, which links into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenPushMessageTest {
    @Test
    @SuppressWarnings("unchecked")
    public void pushMessageShowsItsNotificationWithTheAppLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the query to services of this app.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("title", "Your order has shipped").putExtra("body", "Order 100001 is on its way");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        // Exactly one service must claim the message, so get(0) below is the manifest's service.
        assertEquals(1, services.size());

        // Only the class name comes from the manifest; the cast is unchecked, hence the
        // suppression.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        // The message is the service's intent; create must run before startCommand, here with no
        // flags and start id 1.
        Robolectric.buildService(service, message).create().startCommand(0, 1);

        // Takes the first posted notification; get(0) throws if none was posted.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Your order has shipped", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        // The scheme comes from the core library's string resource (core R is imported), not from
        // the app's.
        assertEquals(app.getString(R.string.app_uri_scheme), link.getData().getScheme());
    }
}
