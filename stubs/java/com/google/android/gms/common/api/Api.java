// Stand-in for Google Play services (not served): an API a client can add.
package com.google.android.gms.common.api;

public class Api {
}
