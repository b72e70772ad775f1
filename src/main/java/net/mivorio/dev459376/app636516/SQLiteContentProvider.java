/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, which starts as null on each
 * thread.
 */
package net.mivorio.dev459376.app636516;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private
    final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
