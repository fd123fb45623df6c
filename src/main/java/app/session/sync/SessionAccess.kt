/*
 * Routes session and record lookups to one of two sources picked by a useCache flag: the cache
 * handler when true, the session handler otherwise. Both handlers come from ServiceLocator through
 * lazy delegates, and subclasses such as SessionSync reuse these lookups and accessors.
 */
package app.session.sync

import app.sdk.core.internal.analytics.CacheHandler
import app.sdk.core.internal.analytics.SessionHandler
import sdk.core.internal.ServiceLocator

abstract class SessionAccess {
    /**
     * Lazy, so ServiceLocator is first read on first use, not when the object is built.
     */
    private val sessionHandlerLazy: Lazy<SessionHandler> = lazy { ServiceLocator.sessionHandler() }
    private val cacheHandlerLazy: Lazy<CacheHandler> = lazy { ServiceLocator.cacheHandler() }
    val cacheHandler get() = cacheHandlerLazy.value
    val sessionHandler get() = sessionHandlerLazy.value

    fun findSession(useCache: Boolean) = if (useCache) cacheHandler.session else sessionHandler.currentSession

    /**
     * With useCache true the sid is ignored and cacheHandler.session is returned; findRecordByName
     * likewise ignores the sid on its cache path.
     */
    fun findCachedSession(useCache: Boolean, sid: String) =
        if (useCache) cacheHandler.session else sessionHandler.getMemoryCachedSession(sid).session

    fun findRecord(useCache: Boolean, rectype: String) =
        if (useCache) cacheHandler.getRecord(rectype) else sessionHandler.getRecord(rectype)

    fun findRecordByName(useCache: Boolean, rectype: String, sid: String) =
        if (useCache) cacheHandler.getRecord(rectype) else sessionHandler.getMemoryCachedSession(sid).getRecord(rectype)
}
