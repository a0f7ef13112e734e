/*
 * Immutable value of two long versions and an int code, compared field by field in equals, with
 * hashCode built from the same three fields, so equal topics hash alike.
 */
package topics;

/**
 * A topic identified by taxonomy version, model version and topic code.
 */
public final class Topic {

  public final long taxonomyVersion;
  public final long modelVersion;
  public final int topicCode;

  public Topic(long taxonomyVersion, long modelVersion, int topicCode) {
    this.taxonomyVersion = taxonomyVersion;
    this.modelVersion = modelVersion;
    this.topicCode = topicCode;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Topic)) return false;
    Topic obj = (Topic) o;
    if (taxonomyVersion != obj.taxonomyVersion) return false;
    if (modelVersion != obj.modelVersion) return false;
    if (topicCode != obj.topicCode) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    long k1 = modelVersion;
    // Each long is folded to an int by XOR of its high and low halves, then combined with
    // multiplier 31 in field order; taxonomy 1, model 2, code 3 gives (31 * 1 + 2) * 31 + 3 =
    // 1026.
    int result = ((int) (taxonomyVersion ^ (taxonomyVersion >>> 32)));
    result = 31 * result + (int) (k1 ^ (k1 >>> 32));
    return 31 * result + topicCode;
  }

  @Override
  public final String toString() {
    return "Topic { "
        + "TaxonomyVersion="
        + this.taxonomyVersion
        + ", ModelVersion="
        + this.modelVersion
        + ", TopicCode="
        + this.topicCode
        + " }";
  }
}
