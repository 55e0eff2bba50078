// Stand-in for the Emarsys SDK's configuration and its builder: keeps the codes and the logging flag.
package com.emarsys.config;

import android.app.Application;

public class EmarsysConfig {
  public final String applicationCode;
  public final String merchantId;
  public final boolean verboseConsoleLogging;

  private EmarsysConfig(Builder builder) {
    applicationCode = builder.applicationCode;
    merchantId = builder.merchantId;
    verboseConsoleLogging = builder.verboseConsoleLogging;
  }

  @Override
  public String toString() {
    return "applicationCode=" + applicationCode + " merchantId=" + merchantId + " verbose=" + verboseConsoleLogging;
  }

  public static class Builder {
    private String applicationCode;
    private String merchantId;
    private boolean verboseConsoleLogging;

    /**
     * The Application is dropped in this stub, so the built config holds none, unlike the Emarsys
     * SDK, whose EmarsysConfig keeps the application it is given.
     */
    public Builder application(Application application) {
      return this;
    }

    public Builder applicationCode(String applicationCode) {
      this.applicationCode = applicationCode;
      return this;
    }

    public Builder merchantId(String merchantId) {
      this.merchantId = merchantId;
      return this;
    }

    public Builder enableVerboseConsoleLogging() {
      this.verboseConsoleLogging = true;
      return this;
    }

    public EmarsysConfig build() {
      return new EmarsysConfig(this);
    }
  }
}
