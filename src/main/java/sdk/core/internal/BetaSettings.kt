/*
 * Holds the process-wide BetaConfig; it stays null until something assigns it.
 */
package sdk.core.internal

import sdk.core.config.BetaConfig

object BetaSettings {
    var betaConfig: BetaConfig? = null
}
