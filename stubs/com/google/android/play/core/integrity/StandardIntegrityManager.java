/*
 * Stand-in for Google Play's standard integrity API: it completes the Tasks itself, with no Play Store or
 * server behind it. Its token is a plain JSON text built from what it is given (the package, the cloud
 * project number and the request hash); it claims neither device integrity nor a licence.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StandardIntegrityManager {
  private final String packageName;

  StandardIntegrityManager(String packageName) {
    this.packageName = packageName;
  }

  public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
    return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
  }

  public static class StandardIntegrityTokenProvider {
    private final String packageName;
    private final long cloudProjectNumber;

    StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
      this.packageName = packageName;
      this.cloudProjectNumber = cloudProjectNumber;
    }

    public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
      // The real token() gives an encrypted, signed string that only Google's servers decode; here
      // it is readable JSON whose verdicts are fixed text and whose request hash is copied in as
      // given.
      return Tasks.forResult(new StandardIntegrityToken(String.format(
          "{\"requestDetails\":{\"requestPackageName\":\"%s\",\"requestHash\":\"%s\"},"
              + "\"cloudProjectNumber\":%d,\"deviceIntegrity\":{},"
              + "\"accountDetails\":{\"appLicensingVerdict\":\"UNEVALUATED\"}}",
          packageName, request.requestHash, cloudProjectNumber)));
    }
  }

  public static class StandardIntegrityToken {
    private final String token;

    StandardIntegrityToken(String token) {
      this.token = token;
    }

    public String token() {
      return token;
    }
  }

  public static class PrepareIntegrityTokenRequest {
    final long cloudProjectNumber;

    PrepareIntegrityTokenRequest(long cloudProjectNumber) {
      this.cloudProjectNumber = cloudProjectNumber;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private long cloudProjectNumber;

      public Builder setCloudProjectNumber(long cloudProjectNumber) {
        this.cloudProjectNumber = cloudProjectNumber;
        return this;
      }

      public PrepareIntegrityTokenRequest build() {
        return new PrepareIntegrityTokenRequest(cloudProjectNumber);
      }
    }
  }

  public static class StandardIntegrityTokenRequest {
    final String requestHash;

    StandardIntegrityTokenRequest(String requestHash) {
      this.requestHash = requestHash;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private String requestHash;

      public Builder setRequestHash(String requestHash) {
        this.requestHash = requestHash;
        return this;
      }

      public StandardIntegrityTokenRequest build() {
        return new StandardIntegrityTokenRequest(requestHash);
      }
    }
  }
}
