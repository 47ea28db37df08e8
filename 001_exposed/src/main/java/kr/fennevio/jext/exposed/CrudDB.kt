/*
 * Adds execute to the read contract; the shown implementation runs its statement in a writable
 * transaction.
 */
package kr.fennevio.jext.exposed

import org.jetbrains.exposed.v1.core.Transaction

interface CrudDB : ReadDB {

    suspend fun <T> execute(
        transactionIsolation: Int? = null,
        statement: suspend Transaction.() -> T,
    ): T
}
