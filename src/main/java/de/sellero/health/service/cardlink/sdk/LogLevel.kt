/*
 * Levels are ordered by increasing verbosity, and Log compares their ordinals, so NONE suppresses
 * all output.
 */
package de.sellero.health.service.cardlink.sdk

enum class LogLevel {
    NONE, ERROR, WARNING, INFO, DEBUG
}
