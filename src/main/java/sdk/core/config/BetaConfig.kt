package sdk.core.config

/** The configuration a "beta_" api key turns on. */
data class BetaConfig(val version: Int)
