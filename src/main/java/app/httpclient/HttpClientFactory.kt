package app.httpclient

import adapter.CallAdapterFactory
import android.content.Context
import android.net.ConnectivityManager
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit

object HttpClientFactory {
    fun createService(
        context: Context, baseUrl: String, service: Class<*>
    ): Retrofit {
        // 5 * 1024 * 1024 = 5,242,880 bytes, a 5 MB disk cache in the app cache directory.
        val cacheSize = (5 * 1024 * 1024).toLong()
        val myCache = Cache(context.cacheDir, cacheSize)

        val okHttpClient = OkHttpClient.Builder()
            .cache(myCache).addInterceptor { chain -> cacheControlInterceptor(context, chain) }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
    }

    private fun cacheControlInterceptor(
        context: Context,
        chain: Interceptor.Chain
    ): Response {
        var request = chain.request()

        // With a network, responses may be served from cache for up to 30 seconds before
        // refetching.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        request = if (connectivity.activeNetworkInfo?.isConnected == true) {
            request.newBuilder()
                .header("Cache-Control", "public, max-age=30")
                .build()
        } else {
            // Offline, only-if-cached never touches the network; a miss yields OkHttp's 504
            // response instead. Stale entries are accepted for 60*60*24*7 = 604,800 seconds, one
            // week.
            request.newBuilder()
                .header("Cache-Control", "public, only-if-cached, max-stale=" + (60 * 60 * 24 * 7))
                .build()
        }
        return chain.proceed(request)
    }

}
