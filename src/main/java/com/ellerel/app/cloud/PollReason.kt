package com.ellerel.app.cloud

internal enum class PollReason { Start, Foreground, Language, Periodic }
