// Stand-in for the Facebook Audience Network SDK's Ad: an ad with its placement id.
package com.facebook.ads;

/**
 * Only getPlacementId is declared here; the SDK's Ad also declares destroy.
 */
public interface Ad {
    String getPlacementId();
}
