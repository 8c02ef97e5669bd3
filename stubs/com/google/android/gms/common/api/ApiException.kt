// Stand-in for Google Play services' ApiException, beside the common stand-ins.
package com.google.android.gms.common.api

/**
 * Takes a bare status code, where the ApiException from Play services is built from a Status.
 */
class ApiException(val statusCode: Int) : Exception("status $statusCode")
