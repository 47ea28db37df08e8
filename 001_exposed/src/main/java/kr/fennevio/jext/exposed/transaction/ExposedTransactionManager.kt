/*
 * Adapts Exposed's suspending transactions to the shared TransactionManager interface:
 * inTransaction runs the block in a transaction on the held Database, and
 * registerTransactionManager registers such a manager under a name.
 */
package kr.fennevio.jext.exposed.transaction

import kr.fennevio.common.dsl.TransactionManager
import kr.fennevio.jext.exposed.ReadDB
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.suspendTransaction

class ExposedTransactionManager(val db: Database) : TransactionManager {

    override fun createDefaultOptions(): TransactionManager.TransactionOptions {

        return TransactionManager.TransactionOptions()
    }

    override suspend fun <T> inTransaction(
        options: TransactionManager.TransactionOptions?,
        block: suspend () -> T
    ): T {

        // With null options, both isolation and readOnly are passed as null.
        return suspendTransaction(
            db,
            options?.isolation,
            options?.readOnly
        ) { block() }
    }
}

fun ReadDB.registerTransactionManager(name: String) {

    TransactionManager.register(name, ExposedTransactionManager(database))
}
