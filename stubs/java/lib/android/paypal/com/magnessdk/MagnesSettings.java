// Stand-in for PayPal Magnes's settings and their builder: keeps the environment.
package lib.android.paypal.com.magnessdk;

import android.content.Context;

public class MagnesSettings {
  public final Environment environment;

  private MagnesSettings(Builder builder) {
    environment = builder.environment;
  }

  public static class Builder {
    private Environment environment;

    /**
     * This stub drops the context, which Magnes's settings keep.
     */
    public Builder(Context context) {
    }

    public Builder setMagnesEnvironment(Environment environment) {
      this.environment = environment;
      return this;
    }

    public MagnesSettings build() {
      return new MagnesSettings(this);
    }
  }
}
