/*
 * Tests ReadDB and CrudDB against fresh in-memory H2 databases. They check the coroutine context
 * and transaction settings that read gives its block, and which data source execute and read each
 * use. They also check that Concat sends its string as a bound parameter, that select and selectOr
 * combine conditions, and that a manager registered by name applies the TransactionOptions it is
 * given. Each test builds its own database, so rows never carry over from one test to another.
 */
package kr.fennevio.jext.exposed

import java.sql.Connection.TRANSACTION_SERIALIZABLE
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kr.fennevio.common.dsl.TransactionManager
import kr.fennevio.jext.exposed.dbms.Concat
import kr.fennevio.jext.exposed.extensions.notEmpty
import kr.fennevio.jext.exposed.extensions.select
import kr.fennevio.jext.exposed.extensions.selectOr
import kr.fennevio.jext.exposed.transaction.registerTransactionManager
import org.h2.jdbcx.JdbcDataSource
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.transactions.transactionManager

class DBTest {

    /**
     * The random UUID gives each call its own in-memory database. DB_CLOSE_DELAY=-1 keeps that
     * database alive after its last connection closes, so a table created in execute is still
     * there when a later read opens a new connection.
     */
    private fun h2() = JdbcDataSource().apply { setURL("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1") }

    /**
     * Creates the People table and inserts one row per name inside a single execute, then returns
     * the CrudDB so the test can read from it.
     */
    private suspend fun stored(vararg names: String) = CrudDB(h2()).apply {
        execute {
            SchemaUtils.create(People)
            names.forEach { name -> People.insert { it[People.name] = name } }
        }
    }

    // The database url, read-only flag and isolation level of a transaction
    private fun Transaction.settings() = (this as JdbcTransaction).run { Triple(db.url, readOnly, transactionIsolation) }

    @Test
    fun readRunsReadOnlyOnTheNamedIoContext() = runBlocking<Unit> {
        val db = ReadDB(h2(), "orders")
        // The block reports the context it runs in: the test expects the coroutine name
        // "exposed-read/" followed by the given name, and Dispatchers.IO as the interceptor.
        val context = db.read { currentCoroutineContext() }
        assertEquals(listOf(CoroutineName("exposed-read/orders"), Dispatchers.IO), listOf(context[CoroutineName], context[ContinuationInterceptor]))
        // Passing an isolation level to read gives a read-only transaction at that level on the
        // same database.
        assertEquals(Triple(db.database.url, true, TRANSACTION_SERIALIZABLE), db.read(TRANSACTION_SERIALIZABLE) { settings() })
        // Without a name, the coroutine name is just "exposed-read", with no slash.
        assertEquals(CoroutineName("exposed-read"), ReadDB(h2()).read { currentCoroutineContext()[CoroutineName] })
    }

    @Test
    fun executeWritesToDataSourceAndReadUsesReadOnlyDataSource() = runBlocking<Unit> {
        val (write, readOnly) = h2() to h2()
        // Cuts the ";DB_CLOSE_DELAY=-1" suffix from the data source URL, because the test expects
        // Exposed's db.url to match the URL without it.
        val url = { source: JdbcDataSource -> source.getURL().substringBefore(';') }
        // execute runs on the writable source and is not read-only.
        assertEquals(url(write) to false, CrudDB(write, readOnly).execute { settings().run { first to second } })
        // With a second source, read goes to it; with only one source, read uses the write source.
        assertEquals(listOf(url(readOnly), url(write)), listOf(CrudDB(write, readOnly), CrudDB(write)).map { it.read { db.url } })
    }

    @Test
    fun concatBindsItsStringAsData() = runBlocking<Unit> {
        // The apostrophe in "'Brien" would end a quoted literal if it were pasted into the SQL.
        // The ? in the prepared SQL shows that it is bound instead. Only "O" becomes "O'Brien";
        // "ann" becomes "ann'Brien".
        stored("O", "ann").read {
            val query = People.select(listOf(Concat(People.name, "'Brien") eq "O'Brien"))
            assertContains(query.prepareSQL(this), "CONCAT(PEOPLE.\"name\", ?)")
            assertEquals(listOf("O"), query.map { it[People.name] })
        }
    }

    @Test
    fun selectJoinsWithAndSelectOrWithOrAndNoConditionGivesEveryRow() = runBlocking<Unit> {
        stored("ann", "bob", "cy").read {
            val conditions = listOf(People.name eq "ann", People.name eq "bob")
            // select ANDs the conditions, and no row is both ann and bob, so nothing is found;
            // with only the first condition, ann is found.
            assertEquals(false, People.select(conditions).notEmpty())
            assertEquals(true, People.select(conditions.take(1)).notEmpty())
            // selectOr ORs the same two conditions, which gives ann and bob but not cy.
            assertEquals(listOf("ann", "bob"), People.selectOr(conditions).map { it[People.name] })
            // An empty list adds no filter, so both select and selectOr return all three rows.
            assertEquals(3, People.select(emptyList()).count())
            assertEquals(3, People.selectOr(emptyList()).count())
        }
    }

    @Test
    fun registeredManagerRunsBlocksWithTheGivenOptions() = runBlocking<Unit> {
        val db = stored("ann")
        // Puts a manager for this database in the shared registry under "orders", where the lookup
        // on the next line finds it.
        db.registerTransactionManager("orders")
        val manager = TransactionManager["orders"]!!
        val options = manager.createDefaultOptions().apply { isolation = TRANSACTION_SERIALIZABLE; readOnly = true }
        val current = { org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager.current().settings() }
        assertEquals(Triple(db.database.url, true, TRANSACTION_SERIALIZABLE), manager.inTransaction(options) { current() })
        // Null options must fall back to the database's own default read-only flag and isolation
        // level.
        val defaults = db.database.transactionManager.run { Triple(db.database.url, defaultReadOnly, defaultIsolationLevel) }
        assertEquals(defaults, manager.inTransaction(null) { current() })
    }
}
