/*
 * Defines the People table shared with DBTest, and a command-line demo for it. The demo stores the
 * argument names through CrudDB.execute and prints what select, selectOr, Concat and notEmpty
 * return inside one read. It then counts the rows again through a TransactionManager registered
 * under a name.
 */
package kr.fennevio.jext.exposed

import kotlinx.coroutines.runBlocking
import kr.fennevio.common.dsl.TransactionManager
import kr.fennevio.jext.exposed.dbms.Concat
import kr.fennevio.jext.exposed.extensions.notEmpty
import kr.fennevio.jext.exposed.extensions.select
import kr.fennevio.jext.exposed.extensions.selectOr
import kr.fennevio.jext.exposed.transaction.registerTransactionManager
import org.h2.jdbcx.JdbcDataSource
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * A single varchar column of up to 50 characters, named "name", in the table "people".
 */
object People : Table("people") {
    val name = varchar("name", 50)
}

/**
 * Stores the names given as arguments (e.g. ann bob cy) in an H2 table through CrudDB.execute,
 * then prints the rows that each read returns.
 */
fun main(args: Array<String>) = runBlocking {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the execute connection and the
    // later read connection.
    val db = CrudDB(JdbcDataSource().apply { setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1") })
    db.execute {
        SchemaUtils.create(People)
        args.forEach { name -> People.insert { it[People.name] = name } }
    }
    // At least one argument is needed, because args.first() throws on an empty array. With one
    // argument, first and last are the same condition.
    val (first, last) = listOf(args.first(), args.last()).map { People.name eq it }
    db.read {
        val names = { query: Query -> query.map { it[People.name] } }
        // For example, with ann bob cy, select ANDs the two conditions and finds nothing, while
        // selectOr prints [ann, cy].
        println("select(first, last): ${names(People.select(listOf(first, last)))}")
        println("selectOr(first, last): ${names(People.selectOr(listOf(first, last)))}")
        println("select(no condition): ${names(People.select(emptyList()))}")
        // Concat appends "'s" as a bound value, so only the row holding the first name matches.
        println("CONCAT(name, \"'s\") = first's: ${names(People.select(listOf(Concat(People.name, "'s") eq "${args.first()}'s")))}")
        println("notEmpty(name = 'nobody'): ${People.select(listOf(People.name eq "nobody")).notEmpty()}")
    }
    // Registers this database's manager as "example" so the lookup below finds it.
    db.registerTransactionManager("example")
    val manager = TransactionManager["example"]!!
    val options = manager.createDefaultOptions().apply { readOnly = true }
    println("rows through the registered manager: ${manager.inTransaction(options) { People.selectAll().count() }}")
}
