/*
 * Connects one Exposed Database to the given data source during construction and runs each read
 * statement in a read-only suspendTransaction on the supplied coroutine context. Subclasses reuse
 * this database.
 */
package kr.fennevio.jext.exposed

import javax.sql.DataSource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.suspendTransaction

open class DefaultReadDB(
    dataSource: DataSource,
    val name: String?,
    private val context: CoroutineContext,
    databaseConfig: DatabaseConfig?,
) : ReadDB {

    override val database: Database = Database.connect(dataSource, databaseConfig = databaseConfig)

    override suspend fun <T> read(transactionIsolation: Int?, statement: suspend Transaction.() -> T): T {
        // The switch to the context comes first, so the transaction and its blocking JDBC work run
        // on that dispatcher. The statement's return value becomes read's result.
        return withContext(context) {
            suspendTransaction(
                db = database,
                transactionIsolation = transactionIsolation,
                readOnly = true,
                statement = statement,
            )
        }
    }
}
