package ru.minolia.app

import ru.minolia.app.core.ProfileState

/** True once the saved profile has been loaded, whether or not there is one. */
fun quickConnectReady(state: ProfileState) = state != ProfileState.Loading
