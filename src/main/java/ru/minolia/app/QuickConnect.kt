package ru.minolia.app

import ru.minolia.app.core.ProfileState

/** Loaded, with or without a profile. */
fun quickConnectReady(state: ProfileState) = state != ProfileState.Loading
