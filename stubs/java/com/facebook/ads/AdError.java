// Stand-in for the Facebook Audience Network SDK (not served): an ad error.
package com.facebook.ads;

/**
 * Empty here, while the SDK's AdError carries an error code and message.
 */
public class AdError {
}
