// Stand-in for PayPal Magnes's settings and their builder: keeps the context and the environment.
package lib.android.paypal.com.magnessdk;

import android.content.Context;

public class MagnesSettings {
  public final Context context;
  public final Environment environment;

  private MagnesSettings(Builder builder) {
    context = builder.context;
    environment = builder.environment;
  }

  public static class Builder {
    private final Context context;
    private Environment environment;

    public Builder(Context context) {
      this.context = context;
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
