package com.zenrino.onlinemusdic2018;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Results are delivered from onPostExecute on the main thread,
 * so cancel(true) keeps a late result away.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
