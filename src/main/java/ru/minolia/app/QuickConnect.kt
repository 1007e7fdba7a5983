/*
 * Quick connect counts as ready once the stored profile has finished loading.
 */
package ru.minolia.app

import ru.minolia.app.core.ProfileState

fun quickConnectReady(state: ProfileState) = state != ProfileState.Loading
