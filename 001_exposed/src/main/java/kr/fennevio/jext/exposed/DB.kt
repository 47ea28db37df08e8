/*
 * Builds the default read and read-write database wrappers from JDBC data sources. By default they
 * run on the IO dispatcher under a coroutine name tagged with the optional name.
 */
package kr.fennevio.jext.exposed

import javax.sql.DataSource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.v1.core.DatabaseConfig

fun ReadDB(
    dataSource: DataSource,
    name: String? = null,
    context: CoroutineContext = Dispatchers.IO + CoroutineName("exposed-read" + if (name == null) "" else "/$name"),
    databaseConfig: DatabaseConfig? = null,
): ReadDB {
    return DefaultReadDB(
        dataSource,
        name,
        context,
        databaseConfig,
    )
}

/**
 * readOnlyDataSource defaults to dataSource, so one pool serves reads and writes through a single
 * Database. A name of "main" gives the coroutine name exposed-crud/main; null gives exposed-crud.
 */
fun CrudDB(
    dataSource: DataSource,
    readOnlyDataSource: DataSource = dataSource,
    name: String? = null,
    context: CoroutineContext = Dispatchers.IO + CoroutineName("exposed-crud" + if (name == null) "" else "/$name"),
    databaseConfig: DatabaseConfig? = null,
): CrudDB {
    return DefaultCrudDB(
        dataSource,
        readOnlyDataSource,
        name,
        context,
        databaseConfig,
    )
}
