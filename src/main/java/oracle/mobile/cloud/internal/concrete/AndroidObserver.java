package oracle.mobile.cloud.internal.concrete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import oracle.mobile.cloud.internal.devicestate.DeviceController;
import oracle.mobile.cloud.internal.devicestate.DeviceManager;
import oracle.mobile.cloud.internal.devicestate.EventData;
import oracle.mobile.cloud.internal.devicestate.PlatformObserver;

/**
 * An implementation of the @see PlatformObserver interface for an Android client.
 */
public class AndroidObserver implements PlatformObserver {
	
   /**
    * The DeviceController that receives the device events.
    */
   private DeviceController mController;

   /**
    * Allows to get the access to Android data and system services
    */
   private Context mCtx;

   /**
   * The flag to indicate whether the data changes are being observed now
   */   
   private boolean mListening;
   
   /** String to refer to this class in debug/error logging */
   private static final String TAG = AndroidObserver.class.getName()
         .substring(AndroidObserver.class.getPackage().getName().length() + 1);
   
  /**
  * Constructor
  * @param ctx - Context that allows to get access to Android data and system services
  */
   public AndroidObserver(Context ctx) {
	   mController = DeviceManager.getController();
       mCtx=ctx;
    }
  
   /*
    * Registers the receivers for call state, battery and connectivity broadcasts.
    * 
    * @see oracle.mobile.cloud.internal.devicestate.PlatformObserver#startListening()
    */
   public synchronized void startListening() {
	   // A repeated call while already listening does nothing, so each receiver is registered only
	   // once and matches the single unregister in stopListening.
	   if (!mListening) {
		   // PhoneState change (Call state)        
	       IntentFilter filterCall=new IntentFilter();
	       filterCall.addAction("android.intent.action.PHONE_STATE");
		   mCtx.registerReceiver(callReceiver, filterCall);
		   
		   // Battery state also
	       IntentFilter filterBattery = new IntentFilter();
           // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
           // last battery state at once. Intents without the battery extras are reported with the
           // defaults below.
           filterBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
           filterBattery.addAction(Intent.ACTION_BATTERY_LOW);
           filterBattery.addAction(Intent.ACTION_BATTERY_OKAY);
		   mCtx.registerReceiver(batteryReceiver, filterBattery);

		   // Communication type changes also
	       IntentFilter filterComm=new IntentFilter();
	       filterComm.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		   mCtx.registerReceiver(commReceiver, filterComm);

		   // Make a call to retrieve the current state of the communication channel
		   updateCommStatus();
		  
		   // Remember that the receivers are registered
 		   mListening=true;
	   }
   }

   /** 
    * Called to stop listening for updates from the platform
    * 
    * @see oracle.mobile.cloud.internal.devicestate.PlatformObserver#stopListening()
    */
   public synchronized void stopListening() {
	   // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
	   // flag guards all three calls.
	   if (mListening) {
		   mCtx.unregisterReceiver(batteryReceiver);
		   mCtx.unregisterReceiver(callReceiver);
		   mCtx.unregisterReceiver(commReceiver);
		   mListening=false;
	   }
   }

   /** 
    * Retrieves the current network state and updates the current state of the communication channel
    */
   private void updateCommStatus() {
	   try {
		   ConnectivityManager cm =(ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		   boolean WiFi=false, G3=false, isConnected;
		   if (Logger.isLoaggable(0)) {
		      Logger.debug(TAG, "comm status event");
		   }

		   // Data from the 3G service
		   NetworkInfo ni= cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		   // A null info means the device has no mobile network type, so G3 stays false.
		   if (ni != null) {
		      // The 3G component is present
		      G3 = ni.isConnectedOrConnecting();
		   } else if (Logger.isLoaggable(0)) {
		      Logger.debug(TAG, "No 3G component");
		   }

		   // Data from the WiFi service
		   ni= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		   if (ni != null) {
		      WiFi=ni.isConnectedOrConnecting();
		   } else if (Logger.isLoaggable(0)) {
		      Logger.debug(TAG, "No wifi component");
		   }

		   // Without an active network info the device is offline
		   isConnected= (cm.getActiveNetworkInfo() == null) ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
		   if (Logger.isLoaggable(0)) {
		      Logger.debug(TAG, "isConnected " + isConnected + " 3G " + G3 + " WiFi " + WiFi);
		   }
 
           // Report the current connection state to the controller
           EventData data=new EventData();
           // The same three keys as commReceiver, so the controller gets one event shape from both
           // paths.
           data.putBoolean("noConnectivity", !isConnected);
           data.putBoolean("3G", G3);
           data.putBoolean("WiFi", WiFi);
		   mController.onCommEvent(data);
           } catch (Exception ex) {
          // Any failure, such as a missing service, is logged and no comm event is sent.
          if (Logger.isLoaggable(2)) {
             Logger.error(TAG, "device configuration problems");
          }
       }
   }

   /**
    * 	Local class that handles battery state change events.
    */
   BroadcastReceiver batteryReceiver= new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent batteryStatus) {
    	
       // Level and scale are passed raw. A level of 45 with a scale of 100 means 45%, and -1 means
       // the extra was absent.
       int status= batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
       int health= batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
       int level= batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
       int scale= batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

       // These values are not sensitive
       if (Logger.isLoaggable(0)) {
    	   Logger.debug(TAG, "onBatteryChanged status = " + status + " health = " + health + " level = " + level + " scale = " + scale);
       }
       EventData data=new EventData();
       data.putInt("status",  status);
       data.putInt("health",  health);
       data.putInt("scale",  scale);
       data.putInt("level",  level);
       mController.onBatteryChanged(data);
    }
   };

   /**
    * Local class to handle the call state change events
    */
   BroadcastReceiver callReceiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    	
       // We use a constant key, could be anything but just one string
	   String state= intent.getStringExtra(TelephonyManager.EXTRA_STATE);
       if (Logger.isLoaggable(0)) {
    	   Logger.debug(TAG, "onCall state = " + state);
       }
       EventData data=new EventData();
       data.putString("STATE_KEY", state);
       mController.onCallEvent(data);
    }
   };

   /**
    * Local class to handle communication service status update events.
    */
   BroadcastReceiver commReceiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       boolean isConnected=false, WiFi=false, G3=false;

       // Broadcasts that arrive after stopListening are dropped by the mListening check. Any other
       // action falls through to the warning.
       if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListening) {
    	  // Raw data on this present comm status
          NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
          // Only the network named in the broadcast is reported, and only while it is connected, so
          // at most one of WiFi and G3 is true. updateCommStatus instead checks both types separately.
          WiFi= (ni.getType() == ConnectivityManager.TYPE_WIFI) && ni.isConnectedOrConnecting();
          G3= (ni.getType() == ConnectivityManager.TYPE_MOBILE) && ni.isConnectedOrConnecting();

           // Need to get the fully qualified status
           isConnected= !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
           EventData data=new EventData();
           data.putBoolean("noConnectivity", !isConnected);
           data.putBoolean("3G", G3);
           data.putBoolean("WiFi", WiFi);
           mController.onCommEvent(data);
           // Returning here skips the warning for a handled broadcast.
           return;
       }
       if (Logger.isLoaggable(3)) {
          Logger.warn(TAG, "onReceived() called with " + intent);
       }
    }
   };
}
