/*
 * Exposes a connected Database and read, which runs a statement inside a transaction and returns
 * its result.
 */
package kr.fennevio.jext.exposed

import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.jdbc.Database

interface ReadDB {

    val database: Database

    suspend fun <T> read(
        transactionIsolation: Int? = null,
        statement: suspend Transaction.() -> T,
    ): T
}
