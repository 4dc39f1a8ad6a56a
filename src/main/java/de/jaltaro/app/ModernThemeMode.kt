/*
 * Three fixed values, SYSTEM, LIGHT and DARK, with no data of their own.
 */
package de.jaltaro.app

enum class ModernThemeMode { SYSTEM, LIGHT, DARK }
