package app.media

/**
 * Gives each key a Long id that stays the same for as long as this provider lives.
 */
class StableIdProvider {
    private val ids = HashMap<String, Long>()

    fun stableIdFor(key: String): Long = ids.getOrPut(key) { ids.size + 1L }
}
