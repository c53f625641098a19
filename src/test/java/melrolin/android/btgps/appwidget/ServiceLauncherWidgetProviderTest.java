/*
 * Drives the service-launcher home-screen widget through a whole cycle under Robolectric. It
 * creates the widget, taps it to start the service, and waits for the indicator and fix values.
 * Then it taps again to stop the service, switches the background setting and disables the
 * provider. The ProviderUpdates shadow sends provider-wide updates to every widget id, so the
 * views read through widget() match what the app last pushed. The helpers identify the indicator
 * and background by the drawable resource each was created from, and read text fields by view id.
 */
package melrolin.android.btgps.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.Host;
import melrolin.android.btgps.R;
import melrolin.android.btgps.service.BTGPSService;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceLauncherWidgetProviderTest.ProviderUpdates.class)
public class ServiceLauncherWidgetProviderTest {
	/** Robolectric updates widgets by id only: this updates all of a provider's, as Android does. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// getAppWidgetIds returns every id bound to the provider, so each of its widgets gets
			// the same views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Shadow of the app's widget manager; createWidget and getViewFor come from it, and id holds
	 * the one widget this test creates.
	 */
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
	int id;

	View widget() {
		return widgets.getViewFor(id);
	}

	int indicator() {
		// Drawables are compared by the resource id they were created from, since the drawable
		// objects themselves differ on each update.
		return shadowOf(((ImageView) widget().findViewById(R.id.ind_launcher)).getDrawable()).getCreatedFromResId();
	}

	String text(int view) {
		return ((TextView) widget().findViewById(view)).getText().toString();
	}

	int background() {
		return shadowOf(widget().getBackground()).getCreatedFromResId();
	}

	@Test
	public void tapTogglesTheServiceAndTheWidgetShowsItsStatus() throws Exception {
		// The FAKE_GPS address lets the tap start the service without a paired device.
		Host.newProcess();
		Host.setting(Constants.PREF_LAST_ADDRESS, "FAKE_GPS");
		BTGPSService service = Host.service();
		ComponentName receiver = new ComponentName(Host.app(), ServiceWidgetBroadcastReceiver.class);
		id = widgets.createWidget(ServiceLauncherWidgetProvider.class, R.layout.service_launcher_widget);
		Host.idle();
		// Creating a widget must enable the broadcast receiver with DONT_KILL_APP, so the
		// component change does not kill the app process.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				Host.app().getPackageManager().getComponentEnabledSetting(receiver));
		assertEquals(PackageManager.DONT_KILL_APP,
				shadowOf(Host.app().getPackageManager()).getComponentEnabledSettingFlags(receiver));
		// Before any tap the service is idle, so the widget shows the off indicator, the dark
		// default background and a hidden in-view count.
		assertEquals(R.drawable.appwidget_settings_ind_off_c, indicator());
		assertEquals(R.drawable.appwidget_dark_bg, background());
		assertEquals(View.INVISIBLE, widget().findViewById(R.id.txtInView).getVisibility());

		widget().findViewById(R.id.btn_launcher).performClick();
		Host.idle();
		// The mid indicator shows the start is pending until Host.deliver lets the service handle
		// the start intent.
		assertEquals(R.drawable.appwidget_settings_ind_mid_c, indicator());
		Host.deliver(service);
		// Polls until the on indicator shows and two started broadcasts exist, the same count the
		// service test waits for after one start.
		Host.await(() -> indicator() == R.drawable.appwidget_settings_ind_on_c && shadowOf(Host.app())
				.getBroadcastIntents().stream().filter(i -> Constants.ACTION_SERVICE_STARTED.equals(i.getAction())).count() == 2);

		// fix values are kept, but shown at most once an interval
		ServiceLauncherWidgetProvider.WidgetState state = ServiceLauncherWidgetProvider.getWidgetState();
		// With a one-minute interval, a forced update after writing 0 should show 0. The reader
		// thread can store its own count between the assignment and the update, so the loop
		// repeats until 0 is really shown.
		state.updateInterval = 60000;
		do { // the reader may write its value between these two lines
			state.inView = 0;
			ServiceLauncherWidgetProvider.updateWidget(Host.app());
		} while (!"0".equals(text(R.id.txtInView)));
		// The reader sets 15 satellites in view, yet the widget keeps showing 0 because the
		// interval has not passed.
		Host.await(() -> state.inView == 15);
		assertEquals("0", text(R.id.txtInView));
		// A negative interval lets the next fix be drawn at once.
		state.updateInterval = -1;
		Host.await(() -> "15".equals(text(R.id.txtInView)));
		assertEquals("4", text(R.id.txtInUse));
		assertEquals("2.4", text(R.id.txtAccuracy));
		assertEquals(Host.app().getColor(R.color.widget_text_fix3d),
				((TextView) widget().findViewById(R.id.txtInView)).getCurrentTextColor());

		// The second tap stops the service, and the widget returns to its idle look without any
		// await.
		widget().findViewById(R.id.btn_launcher).performClick();
		Host.deliver(service);
		assertEquals(R.drawable.appwidget_settings_ind_off_c, indicator());
		assertEquals(View.INVISIBLE, widget().findViewById(R.id.txtInView).getVisibility());

		// The background setting only takes effect once ACTION_PREF_CHANGED is broadcast.
		Host.setting(Constants.PREF_WIDGET_BACKGROUND, "light");
		Host.app().sendBroadcast(new Intent(Constants.ACTION_PREF_CHANGED));
		Host.idle();
		assertEquals(R.drawable.appwidget_bg, background());

		// Disabling the provider turns the receiver component off again.
		Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
				.setClass(Host.app(), ServiceLauncherWidgetProvider.class));
		Host.idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				Host.app().getPackageManager().getComponentEnabledSetting(receiver));
	}
}
