/*
 * Produces a Google Play Integrity token bound to a message from JavaScript, exposed under the
 * module name "DeviceIntegrityManager". The message is hashed with SHA-256 and sent as the request
 * hash, so a server can check the token against its own hash of the same message. Getting a token
 * takes two asynchronous steps: preparing a token provider for the cloud project, then requesting
 * a token from that provider. The promise resolves with the token, or rejects with a message that
 * names the step that failed.
 */
package com.telralia;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;

public class DeviceIntegrityManager extends ReactContextBaseJavaModule {

  // Google Cloud project number used for Play Integrity
  private static final long CLOUD_PROJECT_NUMBER = 0L;

  private ReactApplicationContext reactContext;

  public DeviceIntegrityManager(ReactApplicationContext reactContext){
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "DeviceIntegrityManager";
  }

  @ReactMethod
  public void generateIntegrityCheck(String message, Promise promise) {

    int nonce = new SecureRandom().nextInt(128);
    String nonceId = String.valueOf(nonce);
    if (nonceId.isEmpty()) {
      return;
    }

    // sha256Hex always yields 64 lowercase hex characters, whatever the message length, and this
    // string becomes the request hash.
    String requestHash = DigestUtils.sha256Hex(message);

    StandardIntegrityManager standardIntegrityManager = 
                                    IntegrityManagerFactory.createStandard(getReactApplicationContext());
    // The try catches only exceptions thrown while the requests are being set up; failures of the
    // asynchronous tasks arrive in the failure listeners instead.
    try{

      Task<StandardIntegrityManager.StandardIntegrityTokenProvider> integrityTokenProvider = standardIntegrityManager.prepareIntegrityToken(
        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
          .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
          .build()
          );

      // The token request is built inside the success listener, so it runs only after the provider
      // is ready, and the promise is settled by exactly one of the three reject or resolve paths.
      integrityTokenProvider
        .addOnSuccessListener(tokenProvider -> {
          Task<StandardIntegrityManager.StandardIntegrityToken> integrityTokenResponse = tokenProvider.request(
            StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
              .setRequestHash(requestHash)
              .build()
            );

          integrityTokenResponse
            .addOnSuccessListener(response -> {
              String integrityToken = response.token();
              promise.resolve(integrityToken);
            })
            .addOnFailureListener(error -> {
              String errorMessage = error.getMessage();
              promise.reject("Unable to generate Integrity token", errorMessage);
            });
        })
        .addOnFailureListener(error -> {
          String errorMessage = error.getMessage();
          promise.reject("Unable to build StandardIntegrityManager", errorMessage);
        });
    } catch(Exception e){
      String errorMessage = e.getMessage();
      promise.reject("Unknown issue occurred during Integrity generation", errorMessage);
    }
  }

}
