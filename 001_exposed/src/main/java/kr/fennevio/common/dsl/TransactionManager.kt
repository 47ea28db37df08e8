package kr.fennevio.common.dsl

import java.util.concurrent.ConcurrentHashMap

/**
 * Runs blocks inside transactions. Managers are registered by name, so callers can look one up
 * without knowing which database it runs against.
 */
interface TransactionManager {

    fun createDefaultOptions(): TransactionOptions

    /**
     * A null options leaves isolation and read-only to the manager's defaults.
     */
    suspend fun <T> inTransaction(options: TransactionOptions?, block: suspend () -> T): T

    /**
     * A null field leaves that setting to the manager's defaults.
     */
    class TransactionOptions {
        var isolation: Int? = null
        var readOnly: Boolean? = null
    }

    companion object {
        private val managers = ConcurrentHashMap<String, TransactionManager>()

        /**
         * A later registration under the same name replaces the earlier one.
         */
        fun register(name: String, manager: TransactionManager) {

            managers[name] = manager
        }

        operator fun get(name: String): TransactionManager? {

            return managers[name]
        }
    }
}
