package ru.minolia.app

import ru.minolia.app.core.ProfileState

/** Quick connect may go on once the saved profile has been loaded, whether or not there is one. */
fun quickConnectReady(state: ProfileState) = state != ProfileState.Loading
