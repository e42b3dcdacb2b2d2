// Stand-in for the Google Mobile Ads SDK's initialization status (shrunk name z.b).
package com.google.android.gms.ads.z;

public class b {
}
