// Stand-in for the Google Mobile Ads SDK's initialization listener (shrunk name z.c).
package com.google.android.gms.ads.z;

public interface c {
    void a(b status);
}
