/*
 * Turns OkHttp's callback-based enqueue into a suspending call that resumes with the status code
 * and fully read body, or with null on any I/O failure. Cancelling the waiting coroutine cancels
 * the underlying HTTP call.
 */
package com.altero.pugpig.net

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class EphemeralDownloader(private val client: OkHttpClient) {

    suspend fun asyncDownload(request: Request): Response? = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        cont.invokeOnCancellation { call.cancel() }

        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resume(null) // Failures resolve to a null response
            }

            override fun onResponse(call: Call, okhttpResponse: okhttp3.Response) {
                val response = try {
                    // use closes the OkHttp response once bytes() has read the whole body into
                    // memory, so the returned Response holds no open connection; a missing body
                    // stays null.
                    okhttpResponse.use { Response(it.code, it.body?.bytes()) }
                } catch (e: IOException) {
                    null // A failure while reading the body resolves like any other failure
                }
                cont.resume(response)
            }
        }

        call.enqueue(callback)
    }

    data class Response(val code: Int, val body: ByteArray?)
}
