/*
 * Routes reads through the inherited connection to readOnlyDataSource and writes through execute,
 * which opens a writable suspendTransaction on writeDatabase. A second Database is connected only
 * when dataSource is a different object from readOnlyDataSource.
 */
package kr.fennevio.jext.exposed

import javax.sql.DataSource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.suspendTransaction

open class DefaultCrudDB(
    dataSource: DataSource,
    readOnlyDataSource: DataSource = dataSource,
    name: String?,
    private val context: CoroutineContext,
    databaseConfig: DatabaseConfig? = null,
) : DefaultReadDB(readOnlyDataSource, name, context, databaseConfig), CrudDB {

    /**
     * The parent's database reads through readOnlyDataSource; execute writes through dataSource, on
     * that same database when the two sources are one.
     */
    private val writeDatabase: Database =
        if (dataSource === readOnlyDataSource) database else Database.connect(dataSource, databaseConfig = databaseConfig)

    override suspend fun <T> execute(transactionIsolation: Int?, statement: suspend Transaction.() -> T): T {
        // The transaction is opened only after switching to the configured context, so the
        // statement's blocking JDBC calls run there and not on the caller's dispatcher.
        // transactionIsolation is passed through as given.
        return withContext(context) {
            suspendTransaction(
                db = writeDatabase,
                transactionIsolation = transactionIsolation,
                readOnly = false,
                statement = statement,
            )
        }
    }
}
