/*
 * Extensions that turn a list of boolean conditions into a Query joined by AND or OR, plus a
 * non-empty check.
 */
package kr.fennevio.jext.exposed.extensions

import org.jetbrains.exposed.v1.core.AndOp
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.FieldSet
import org.jetbrains.exposed.v1.core.OrOp
import org.jetbrains.exposed.v1.jdbc.Query

fun FieldSet.select(where: List<Expression<Boolean>>): Query {

    // An empty list yields no WHERE clause, so every row matches.
    return Query(this, if (where.isEmpty()) null else AndOp(where))
}

fun FieldSet.selectOr(where: List<Expression<Boolean>>): Query {

    return Query(this, if (where.isEmpty()) null else OrOp(where))
}

fun Query.notEmpty(): Boolean {
    return this.empty().not()
}
