/*
 * Lists the five states a connection moves through, from idle to error.
 */
package com.ellerel.app.core

/**
 * 连接生命周期统一状态。
 */
enum class ConnectionState {
    Idle,
    Connecting,
    Connected,
    /** 重连中。 */
    Reconnecting,
    Error,
}
