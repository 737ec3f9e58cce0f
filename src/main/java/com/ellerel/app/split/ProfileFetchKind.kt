package com.ellerel.app.split

/** Which server-delivered profile a fetch is retrieving. */
enum class ProfileFetchKind { ROUTING, DECOY }
