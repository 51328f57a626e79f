/*
 * Wraps another media3 DataSource so that each request's URI is rewritten by
 * WebViewHelper.injectConfigQueryParamsForUri before the upstream source opens it. Reading,
 * closing, URI lookup and transfer listeners pass straight through to the upstream source. The
 * nested Factory wraps each source its upstream factory creates, so the rewriting applies wherever
 * the factory is used.
 */
package com.altero.pugpigaudio.service

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.altero.pugpigbolt.ui.webview.WebViewHelper

class ConfigQueryParamInjectionDataSource(private val upstream: DataSource) : DataSource
{
    override fun open(dataSpec: DataSpec): Long
    {
        // buildUpon copies every other field of the request, such as position, length and headers,
        // so only the URI changes.
        val updatedDataSpec = dataSpec.buildUpon()
            .setUri(WebViewHelper.injectConfigQueryParamsForUri(dataSpec.uri))
            .build()

        return upstream.open(updatedDataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int
    {
        return upstream.read(buffer, offset, length)
    }

    override fun close()
    {
        upstream.close()
    }

    override fun getUri(): Uri?
    {
        // After open, this reports the upstream's URI, which comes from the rewritten request
        // rather than the caller's original dataSpec.uri.
        return upstream.uri
    }

    override fun addTransferListener(transferListener: TransferListener)
    {
        upstream.addTransferListener(transferListener)
    }

    class Factory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory
    {
        override fun createDataSource(): DataSource
        {
            return ConfigQueryParamInjectionDataSource(upstreamFactory.createDataSource())
        }
    }
}
