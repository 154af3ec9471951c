// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the real SDK.
package com.google.android.gms.ads;

/** Request settings; only the child-directed tag is kept. */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private final int tagForChildDirectedTreatment;

    RequestConfiguration(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment);
    }

    public static class Builder {
        private int tag;

        public Builder setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
            tag = tagForChildDirectedTreatment;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag);
        }
    }
}
