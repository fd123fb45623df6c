package app.screen

/**
 * Utility object for performing Unity-specific checks and conditional logic.
 */
@Suppress("TooManyFunctions")
internal object UnityCheck {
    /**
     * Executes the provided [function] if the specified [condition] is equal to "unity".
     *
     * @param T The return type of the function.
     * @param function The function to execute if the condition matches.
     * @param condition The condition to check against "unity".
     * @return The result of the function execution, or null if the condition does not match "unity".
     */
    fun <T> invokeIfUnity(function: () -> T?, condition: String): T? {
        // The match is exact and case-sensitive. When the condition differs, function is never
        // called.
        return if ("unity" == condition) function() else null
    }

    /**
     * Checks if any of the provided conditions are equal to "unity".
     *
     * @param conditions Variable number of strings to check against "unity".
     * @return true if any of the conditions are "unity", false otherwise.
     */
    fun isUnity(vararg conditions: String): Boolean = isUnity(conditions.asList())

    /**
     * Checks if any of the provided conditions are equal to "unity".
     *
     * @param conditions Strings to check against "unity".
     * @return true if any of the conditions are "unity", false otherwise.
     */
    fun isUnity(conditions: List<String>): Boolean {
        // Returns at the first match. An empty list yields false.
        for (condition in conditions) {
            if ("unity" == condition) {
                return true
            }
        }
        return false
    }
}
