package com.master.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hands every request on unchanged.
 */
class KeyInterceptor : Interceptor {
    /**
     * Adding this to a client changes no request and no response.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
