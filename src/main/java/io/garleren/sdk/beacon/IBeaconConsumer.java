package io.garleren.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Defines an interface the iBeaconService uses to deliver callbacks to an existing application component such as an Activity or Service.  Implement this interface to 
 * use the iBeaconService, then call {@link IBeaconManager#bind(IBeaconConsumer)} to bind it to the iBeaconService.
 * When this completes, you will receive a call to onIBeaconServiceConnect and the iBeaconService will be ready for use.
 * 
 *
 */
public interface IBeaconConsumer {
	 /** 
  * Called when the service is ready to be accessed.
  */
 public void onIBeaconServiceConnect();
 
 /** 
  * Returns the application context used in the calling activity or service.
  */
 public Context getApplicationContext();
 
 /** 
  * Allows you to specify a custom ServiceConnection class when unbinding from the iBeaconService.
  */
 public void unbindService(ServiceConnection connection);
 
 /** 
  * Allows you to specify a custom ServiceConnection class when binding to the iBeaconService.
  */
 public boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
