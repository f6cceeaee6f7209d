// Stand-in for Google Play services' GooglePlayServicesRepairableException (thrown when Play
// services need an update); the stand-ins here never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
