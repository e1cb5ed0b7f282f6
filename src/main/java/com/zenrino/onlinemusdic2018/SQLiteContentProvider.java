/*
 * Abstract content provider base keeping one per-thread Boolean, null until set.
 */
package com.zenrino.onlinemusdic2018;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
