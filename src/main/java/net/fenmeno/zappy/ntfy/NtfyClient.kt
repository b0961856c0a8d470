package net.fenmeno.zappy.ntfy

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal ntfy client. ntfy publishes a plain HTTP POST to baseUrl/topic;
 * the body (and the Title header) become the notification shown on subscribed devices.
 * Self-hosters point baseUrl at their own instance, e.g. https://ntfy.example.com.
 */
class NtfyClient {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun send(
        config: NtfyConfig,
        title: String,
        message: String,
        priority: Int = 4,
        tags: List<String> = emptyList(),
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = config.baseUrl.trimEnd('/') + "/" + config.topic
            val req = Request.Builder()
                .url(url)
                .post(message.toRequestBody("text/plain".toMediaType()))
                .addHeader("Title", title)
                .addHeader("Priority", priority.toString())
                .apply { if (tags.isNotEmpty()) addHeader("Tags", tags.joinToString(",")) }
                .apply { config.token?.let { addHeader("Authorization", "Bearer $it") } }
                .build()
            // execute() blocks, hence the IO dispatcher; use closes the response, and any non-2xx
            // status returns false.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.e("NtfyClient", "ntfy send failed: ${e.message}")
            false
        }
    }
}
