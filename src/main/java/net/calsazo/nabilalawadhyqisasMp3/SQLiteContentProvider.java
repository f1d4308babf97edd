package net.calsazo.nabilalawadhyqisasMp3;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value, which starts as null rather than false.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
