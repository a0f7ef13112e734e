/*
 * Immutable request holding one flag; two requests are equal exactly when their flags match, and
 * hashCode adds the flag's hash to a fixed constant, so equal requests hash alike.
 */
package topics;

/**
 * Request object for the getTopics API.
 */
public final class GetTopicsRequest2 {

  public final boolean shouldRecordObservation;

  public GetTopicsRequest2(boolean shouldRecordObservation) {
    this.shouldRecordObservation = shouldRecordObservation;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GetTopicsRequest2)) return false;
    GetTopicsRequest2 obj = (GetTopicsRequest2) o;
    if (shouldRecordObservation != obj.shouldRecordObservation) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    int s = shouldRecordObservation ? 1231 : 1237;
    return 1169068184 + s;
  }

  @Override
  public final String toString() {
    return "GetTopicsRequest: adsSdkName="
        + "com.google.android.gms.ads"
        + ", shouldRecordObservation="
        + shouldRecordObservation;
  }
}
