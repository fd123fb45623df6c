/*
 * Names one expected JSON key; nullable lets that key be absent.
 */
package app.json

data class JsonName(val name: String, val nullable: Boolean)
