// Stand-in for the ads SDK's AdRequest (not served by any registry): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    /** The request in the form the internal loaders take. */
    public Object a() {
        return this;
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
