/*
 * Holds, for each uri, the cache state, the downloaded flag, the progress and the file name, and
 * reads and writes them as a versioned binary index in the app's private files. Setters create an
 * entry on first use and tell the status listener about a change only after leaving the lock.
 * Getters return copies or plain values, so no caller holds a live CacheItem. Paths are built
 * under getDirectory, and generatePath gives each uri a stable file name.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.zenrino.onlinemusdic2018.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by uri. The map is shared by the service, the screens' sync tasks and the
 * worker services, so every access is synchronized, and getItem hands out a copy.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String uri, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * load rejects any other leading int, so a change to the record layout below needs a new
	 * number.
	 */
	private static final int VERSION = 1;

	DeleteCallback deleteCallback;
	/**
	 * Volatile because notifyListener reads it without the lock, on whichever thread changed the
	 * map.
	 */
	volatile CacheHelper.StatusListener statusListener;

	/**
	 * Insertion order is kept, so save writes entries, and load restores them, in the order they
	 * were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Reads an index file from the app's private files. A download that was running when the
	 * file was saved is queued again.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// A loaded map starts with no delete callback and no status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			// Layout is the version, then the entry count, then for each entry the uri, file name,
			// state name, pinned flag and progress, in the order save writes them.
			if (in.readInt() != VERSION)
			{
				throw new IOException("Unknown audio cache version in " + filename);
			}
			// A count of zero or less gives an empty map; a file with fewer records than its count
			// ends in an EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--)
			{
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				// valueOf throws IllegalArgumentException on a state name the enum lacks.
				item.state = CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				if (item.state == CacheState.DOWNLOADING)
				{
					// No download is running right after a load, so an entry saved as DOWNLOADING
					// is queued again rather than shown as running.
					item.state = CacheState.QUEUED;
				}
				map.items.put(uri, item);
			}
		}
		finally
		{
			// Closed in finally, so a version or format error does not leave the file open.
			in.close();
		}
		return map;
	}

	/**
	 * Writes the index to a temporary file and renames it, so a failed save leaves the last
	 * complete file in place.
	 */
	synchronized void save(Context context, String filename) throws IOException
	{
		String tempName = filename + ".tmp";
		// MODE_PRIVATE truncates any temporary file left behind by an earlier failed save.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		try
		{
			out.writeInt(VERSION);
			// The count goes first so load knows how many records follow; holding the lock keeps
			// it equal to the number of entries written.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress);
			}
		}
		finally
		{
			out.close();
		}
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
		{
			throw new IOException("Unable to rename " + tempName + " to " + filename);
		}
	}

	/**
	 * Takes in the other map's entries; they are the newer ones and replace entries for the same
	 * uri.
	 */
	public void merge(AudioCacheMap other)
	{
		// Copies are taken under other's lock and put in under this one, and both locks are never
		// held together, so two maps merging into each other at once cannot deadlock. The copies
		// also stop this map from sharing CacheItem objects with other.
		Map<String, CacheItem> newer = new LinkedHashMap<String, CacheItem>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				newer.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this)
		{
			items.putAll(newer);
		}
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	// downloaded and with a file path
	public synchronized boolean hasEntry(String uri)
	{
		CacheItem item = items.get(uri);
		// Needs both the pinned flag that setDownloaded sets and a non-empty file name; an unknown
		// uri gives false.
		return item != null && item.pinned && item.fileName.length() > 0;
	}

	public void setStatus(String uri, CacheState state)
	{
		synchronized (this)
		{
			// entry() adds an empty item for an unknown uri, so setting a status also registers
			// the uri.
			entry(uri).state = state;
		}
		// Called after the lock is released, so a slow listener does not block other threads using
		// the map.
		notifyListener(uri, state);
	}

	public synchronized CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : null;
	}

	public void setDownloaded(String uri, boolean downloaded)
	{
		CacheState changed = null;
		synchronized (this)
		{
			CacheItem item = entry(uri);
			// Only a real change notifies, and the entry's current state is reported, because the
			// listener receives states, not flags.
			if (item.pinned != downloaded)
			{
				item.pinned = downloaded;
				changed = item.state;
			}
		}
		notifyListener(uri, changed);
	}

	public void setProgress(String uri, int progress)
	{
		CacheState changed = null;
		synchronized (this)
		{
			CacheItem item = entry(uri);
			// Setting progress 40 twice in a row notifies only once.
			if (item.progress != progress)
			{
				item.progress = progress;
				changed = item.state;
			}
		}
		notifyListener(uri, changed);
	}

	/**
	 * The path of a uri's file, or for a plain file name (as CacheItem.fileName holds) that
	 * file's path in the cache directory; "" otherwise.
	 */
	public synchronized String getPath(String key)
	{
		// For example, a listed uri whose file name is a.mp3 gives <dir>/a.mp3, and an unlisted
		// key song.mp3 gives <dir>/song.mp3. An unlisted http uri contains '/' and gives "", as
		// does a listed uri whose file name is empty.
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0))
		{
			return "";
		}
		return new File(getDirectory(), name).getPath();
	}

	public synchronized void setPath(String uri, String path)
	{
		// Only the last path component is kept, so /x/y/a.mp3 becomes a.mp3, and getPath resolves
		// it under getDirectory.
		entry(uri).fileName = new File(path).getName();
	}

	// the app's external files, as getExternalFilesDir("audio") gives them
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenrino.onlinemusdic2018/files/audio").getPath();
	}

	// the same uri always gets the same file
	public String generatePath(String uri)
	{
		String id = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
		return new File(getDirectory(), id + "-" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown uri gets a fresh empty item that is not stored in the map.
		return item != null ? copy(item) : CacheItem.empty();
	}

	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		// Unlike getItem, this stores the new item, so the setters that call it register the uri.
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item)
	{
		// A field-by-field copy; a new CacheItem field has to be added here as well as to save and
		// load.
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.pinned = item.pinned;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}

	// called outside the lock; a null state means nothing changed
	private void notifyListener(String uri, CacheState state)
	{
		// Read once into a local, so a listener cleared by another thread between the check and
		// the call is never used as null.
		CacheHelper.StatusListener listener = statusListener;
		if (listener != null && state != null)
		{
			listener.onStatusChanged(uri, state);
		}
	}
}
