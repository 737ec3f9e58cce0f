/*
 * Bundles three callbacks: suspending probe and connect, plus a non-suspending stop.
 */
package com.ellerel.app.model

class AutoReselectHooks(
    val probe: suspend () -> Unit,
    val stop: () -> Unit,
    val connect: suspend () -> Unit,
)
