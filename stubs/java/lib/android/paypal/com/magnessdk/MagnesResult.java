// Stand-in for PayPal Magnes's result: carries the client metadata id of one collection.
package lib.android.paypal.com.magnessdk;

public class MagnesResult {
  private final String paypalClientMetaDataId;

  MagnesResult(String paypalClientMetaDataId) {
    this.paypalClientMetaDataId = paypalClientMetaDataId;
  }

  public String getPaypalClientMetaDataId() {
    return paypalClientMetaDataId;
  }
}
