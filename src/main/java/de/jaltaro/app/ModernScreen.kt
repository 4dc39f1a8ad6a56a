package de.jaltaro.app

/**
 * The screens of the app; FileOperations and BackNavigation look entries up by name.
 */
enum class ModernScreen { BOOT, LOGIN, TWO_FACTOR, UNLOCK, FILES, SHARED, ADMIN, UPDATE, ACCOUNT }
