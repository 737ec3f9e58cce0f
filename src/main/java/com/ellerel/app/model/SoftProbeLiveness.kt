package com.ellerel.app.model

import android.util.Log
import com.ellerel.app.core.NativeCore

// Probes the shared tunnel's liveness; a timeout is only logged and the
// tunnel is kept.
internal fun softProbeLiveness() {
    // A zero result means the probe timed out; nothing is torn down.
    if (NativeCore.probeLiveness() == 0) {
        Log.i("SessionModel", "shared tunnel liveness timed out (keep tunnel)")
    }
}
