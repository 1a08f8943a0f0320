package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The PagingSource that Room's generated DAO code returns for a query declared as
 * PagingSource<Int, T> (the room-paging artifact is not on the registries this build reaches).
 * Keys are row offsets: each page runs the DAO query wrapped in LIMIT/OFFSET, together with a
 * COUNT over the same query in one transaction, and any write to one of [tables] invalidates the
 * source so the pager loads a fresh one.
 */
abstract class LimitOffsetPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String,
) : PagingSource<Int, Value>() {

    constructor(
        supportSQLiteQuery: SupportSQLiteQuery,
        db: RoomDatabase,
        vararg tables: String,
    ) : this(RoomSQLiteQuery.copyFrom(supportSQLiteQuery), db, *tables)

    private val observerRegistered = AtomicBoolean(false)

    private val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    override val jumpingSupported: Boolean
        get() = true

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> =
        withContext(db.queryExecutor.asCoroutineDispatcher()) {
            if (observerRegistered.compareAndSet(false, true)) {
                db.invalidationTracker.addWeakObserver(observer)
            }
            // Pending invalidations are applied first, so a write made before this load is seen.
            db.invalidationTracker.refreshVersionsSync()
            val page = db.runInTransaction(Callable { loadPage(params, queryItemCount()) })
            if (invalid) LoadResult.Invalid() else page
        }

    override fun getRefreshKey(state: PagingState<Int, Value>): Int? {
        val anchor = state.anchorPosition ?: return null
        // Centres the reloaded page on the anchor, so the item in view stays loaded.
        return maxOf(0, anchor - state.config.initialLoadSize / 2)
    }

    /** Turns the rows of one page into items; Room generates this from the DAO's return type. */
    protected abstract fun convertRows(cursor: Cursor): List<Value>

    private fun loadPage(params: LoadParams<Int>, itemCount: Int): LoadResult<Int, Value> {
        val key = params.key ?: 0
        var limit = params.loadSize
        val offset = when (params) {
            // A prepend ends at the key; near the start it shrinks so no row is read twice.
            is LoadParams.Prepend -> if (key < limit) {
                limit = key
                0
            } else {
                key - limit
            }
            is LoadParams.Append -> key
            // A refresh past the end (rows were deleted) reloads the last page instead.
            is LoadParams.Refresh -> if (key >= itemCount) maxOf(0, itemCount - limit) else key
        }
        val rows = queryPage(limit, offset)
        val nextPosition = offset + rows.size
        val nextKey = if (rows.isEmpty() || rows.size < limit || nextPosition >= itemCount) null else nextPosition
        val prevKey = if (offset <= 0 || rows.isEmpty()) null else offset
        return LoadResult.Page(
            data = rows,
            prevKey = prevKey,
            nextKey = nextKey,
            itemsBefore = offset,
            itemsAfter = maxOf(0, itemCount - nextPosition),
        )
    }

    private fun queryItemCount(): Int {
        val statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ( ${sourceQuery.sql} )", sourceQuery.argCount)
        statement.copyArgumentsFrom(sourceQuery)
        val cursor = db.query(statement, null)
        try {
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
            statement.release()
        }
    }

    private fun queryPage(limit: Int, offset: Int): List<Value> {
        val statement = RoomSQLiteQuery.acquire(
            "SELECT * FROM ( ${sourceQuery.sql} ) LIMIT $limit OFFSET $offset",
            sourceQuery.argCount,
        )
        statement.copyArgumentsFrom(sourceQuery)
        val cursor = db.query(statement, null)
        try {
            return convertRows(cursor)
        } finally {
            cursor.close()
            statement.release()
        }
    }
}
