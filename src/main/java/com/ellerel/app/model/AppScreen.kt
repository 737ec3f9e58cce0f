/*
 * Fixed set of top-level screens, each constant's ordinal following declaration order.
 */
package com.ellerel.app.model

enum class AppScreen { Boot, Privacy, Auth, EmailVerify, App, Legal }
