package kr.fennevio.jext.ktor.extension

import io.ktor.http.HttpMethod

/**
 * Whether requests with this method carry a body: POST, PUT and PATCH.
 */
val HttpMethod.canReadBody: Boolean
    get() = this == HttpMethod.Post || this == HttpMethod.Put || this == HttpMethod.Patch
