/*
 * Feeds battery, phone-state and connectivity broadcasts through an AndroidObserver on the
 * Robolectric application. It checks the state the DeviceStateAgent reports and the transitions it
 * announces. setUp starts the observer and registers the listener, and tearDown undoes both. Every
 * broadcast is followed by idling the main looper so receivers run before the assertions.
 * Transitions are recorded in order as "previous>current" strings.
 */
package oracle.mobile.cloud.internal.devicestate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.concrete.AndroidObserver;
import oracle.mobile.cloud.internal.concrete.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    Application app;
    AndroidObserver observer;
    List<String> changes = new ArrayList<>();
    /**
     * Records each announced transition; repeated states must add nothing.
     */
    OnDeviceChangeStateListener listener = d -> changes.add(d.getPreviousState() + ">" + d.getCurrentState());
    DeviceStateAgent agent = DeviceManager.getAgent();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Platform.getInstance().init(app);
        observer = new AndroidObserver(app);
        observer.startListening();
        agent.addStateChangeListener(listener);
    }

    @After
    public void tearDown() {
        agent.removeStateChangeListener(listener);
        observer.stopListening();
    }

    /**
     * The scale is fixed at 100, so a level of 10 reads as 0.1.
     */
    void battery(int level, int status) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    void call(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast when the main looper runs, so idling happens before
        // any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsDriveStateAndStatus() {
        int discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
        // 10% while discharging gives CRITICAL, and 50% returns to REGULAR. Ringing gives BUSY,
        // and idle returns to REGULAR.
        battery(10, discharging);
        assertEquals("CRITICAL", agent.deviceState());
        assertEquals(0.1f, agent.battetyLevel(), 0.001);
        assertEquals(discharging, agent.chargingStatus());
        battery(50, discharging);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("BUSY", agent.deviceState());
        assertEquals("RINGING", agent.callStatus());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        // Exactly four transitions, in this order.
        assertEquals(List.of("REGULAR>CRITICAL", "CRITICAL>REGULAR", "REGULAR>BUSY", "BUSY>REGULAR"), changes);

        // Wi-Fi connected gives commStatus 1. The same intent with EXTRA_NO_CONNECTIVITY gives 0
        // and offline, and a connected mobile network gives 2.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent comm = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
        send(comm);
        assertEquals(1, agent.commStatus());
        assertFalse(agent.isOffline());
        send(comm.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(0, agent.commStatus());
        assertTrue(agent.isOffline());
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
        assertEquals(2, agent.commStatus());
        // WiFi going down while the mobile network stays up is no WiFi
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        assertEquals(2, agent.commStatus());

        // listening starts offline when there is no active network
        observer.stopListening();
        // Listening restarts with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        observer.startListening();
        assertEquals(0, agent.commStatus());

        // After stopListening the OFFHOOK broadcast goes unseen: the state stays REGULAR and the
        // call status IDLE.
        observer.stopListening();
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("REGULAR", agent.deviceState());
        assertEquals("IDLE", agent.callStatus());
    }

    @Test
    public void transitionsBackToRegular() {
        int discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int charging = BatteryManager.BATTERY_STATUS_CHARGING;
        // A repeated 14% gives one REGULAR>CRITICAL, and 15% gives CRITICAL>REGULAR, so 14 is
        // critical and 15 is not. 10% discharging goes critical again, and switching to charging
        // at 10% returns to REGULAR. 5% while charging changes nothing.
        battery(14, discharging);
        battery(14, discharging);
        battery(15, discharging);
        battery(15, discharging);
        assertEquals("REGULAR", agent.deviceState());
        battery(10, discharging);
        battery(10, charging);
        battery(5, charging);
        // OFFHOOK gives BUSY, while RINGING and 5% discharging during BUSY add nothing. The first
        // IDLE gives BUSY>REGULAR, not CRITICAL, and the second adds nothing.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        battery(5, discharging);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of("REGULAR>CRITICAL", "CRITICAL>REGULAR", "REGULAR>CRITICAL", "CRITICAL>REGULAR",
                "REGULAR>BUSY", "BUSY>REGULAR"), changes);
    }
}
