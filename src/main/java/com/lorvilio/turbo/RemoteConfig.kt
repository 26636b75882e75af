package com.lorvilio.turbo

// The remote config: server list and the latest app version.
data class RemoteConfig(
    val servers: List<String>,
    val version: AppVersion?,
    val fresh: Boolean,
)
