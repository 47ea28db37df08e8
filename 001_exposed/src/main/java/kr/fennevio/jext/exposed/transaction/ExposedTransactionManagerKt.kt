package kr.fennevio.jext.exposed.transaction

import kr.fennevio.common.dsl.TransactionManager
import kr.fennevio.jext.exposed.ReadDB

/**
 * The manager registered under name runs its transactions against this ReadDB's database.
 */
fun ReadDB.registerTransactionManager(name: String) {

    TransactionManager.register(name, ExposedTransactionManager(database))
}
