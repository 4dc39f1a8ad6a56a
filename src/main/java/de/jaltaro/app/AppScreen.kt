/*
 * Lists seven named app screens as enum constants.
 */
package de.jaltaro.app

enum class AppScreen { BOOT, LOGIN, TWO_FACTOR, UNLOCK, FILES, UPDATE, ACCOUNT }
