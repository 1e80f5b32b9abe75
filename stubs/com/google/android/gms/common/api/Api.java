// Stand-in for Google Play services' Api token, which names an API added to a GoogleApiClient.
// Play services live on a device and cannot run here; the only API used is location, so the
// token carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
