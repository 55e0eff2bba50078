// Stand-in for PayPal Magnes's environment choice.
package lib.android.paypal.com.magnessdk;

public enum Environment {
  SANDBOX,
  LIVE
}
