/*
 * Lists the four triggers that can start a notification poll.
 */
package com.ellerel.app.cloud

enum class PollReason { Start, Foreground, Language, Periodic }
