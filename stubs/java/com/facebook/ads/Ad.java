// Stand-in for the Facebook Audience Network SDK (not served): an ad that never loads.
package com.facebook.ads;

/**
 * Empty here, while the SDK's Ad declares loadAd and destroy.
 */
public interface Ad {
}
