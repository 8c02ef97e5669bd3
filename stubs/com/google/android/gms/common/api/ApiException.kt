// Stand-in for Google Play services' ApiException, which no registry here serves as classes.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("status $statusCode")
