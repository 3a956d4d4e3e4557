package core.stats

import interceptors.RequestHeaderInterceptor
import interceptors.RetryInterceptor
import network.Interceptor

/**
 * The interceptors most requests go through.
 */
fun defaultInterceptors(): List<Interceptor> = listOf(RequestHeaderInterceptor(), RetryInterceptor())
