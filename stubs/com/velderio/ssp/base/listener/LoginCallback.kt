// Stand-in for the sign-in SDK (a sign-in service, not rebuilt): the login callback.
package com.velderio.ssp.base.listener

interface LoginCallback {
    fun suc(userId: String?)
    fun fail(message: String?)
}
