// Plain stand-in for Google Sign-In (play-services-auth), a sign-in service not rebuilt here:
// an OAuth scope, named by its URI.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
