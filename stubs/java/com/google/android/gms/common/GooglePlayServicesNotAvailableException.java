// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (thrown when Play
// services are missing); the stand-ins here never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
