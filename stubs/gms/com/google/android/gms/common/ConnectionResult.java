// Stand-in for Google Play Services, a device service that is not rebuilt here.
package com.google.android.gms.common;

public class ConnectionResult {
}
