/*
 * Holds the error text PangSdk's constructor throws when no application instance is registered.
 */
package com.dranoto.sdk;

public final class ApplicationRequirement {

    static final String missingAppClassMessage = "Require define dranoto sdk application class. extends " + App.class.getName() + " or ues " + PangApplication.class.getName() + ".setApplication()";

}
