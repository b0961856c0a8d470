package net.fenmeno.zappy.ntfy

/** ntfy configuration. Point baseUrl at your own ntfy server for self-hosting. */
data class NtfyConfig(
    val baseUrl: String,          // e.g. "https://ntfy.sh" or "https://ntfy.example.com"
    val topic: String = "pavlok",
    val token: String? = null,    // optional bearer token for protected topics
)
