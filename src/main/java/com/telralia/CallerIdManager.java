/*
 * Exposes calls to React Native JavaScript under the module name "CallerId": one adds and one
 * removes caller-ID contacts in the Realm store through ModelManager, and one opens the system
 * screen where the user grants exact-alarm scheduling. Each contact call creates its own
 * ModelManager, opens the Realm synchronously, does the blocking write and closes it. If opening
 * fails, the call does nothing and reports nothing back to JavaScript.
 */
package com.telralia;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CallerIdManager extends ReactContextBaseJavaModule {

  private ReactApplicationContext reactContext;

  public CallerIdManager(ReactApplicationContext reactContext){
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "CallerId";
  }

  @ReactMethod
  public void removeContacts(ReadableMap contacts, String type) {
    final ModelManager modelManager = new ModelManager(this.reactContext);
    if(modelManager.openRealmBlocking()){
      modelManager.deleteContactsBlocking(contacts, type);
      modelManager.closeRealm();
    }
  }

  @ReactMethod
  public void requestPermission() {
    Intent requestExactAlarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
    requestExactAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
    // context, not from an Activity.
    this.reactContext.startActivity(requestExactAlarmIntent);
  }

  @ReactMethod
  public void addContacts(ReadableMap contacts, String type) {
    final ModelManager modelManager = new ModelManager(this.reactContext);
    if(modelManager.openRealmBlocking()){
      modelManager.createContactsBlocking(contacts, type);
      modelManager.closeRealm();
    }
  }



}
