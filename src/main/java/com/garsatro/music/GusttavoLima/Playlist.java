/*
 * Holds a playlist's thirteen metadata strings and its ordered AudioItem tracks, and moves them to
 * and from JSON files in the app's private storage. metadata() and setMetadata() hand the fields
 * over as an array in KEYS order, which lets PlaylistLoader pair each field with its JSON key by
 * index. PlaylistLoader reads or writes one file and records its progress in a volatile state.
 * PlaylistExpander is itself a Playlist: it collects metadata and parallel track arrays, and
 * build() then copies them into a plain Playlist. Both use LoaderState, so another thread can poll
 * their progress or cancel them.
 */
package com.garsatro.music.GusttavoLima;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {

	/**
	 * Every metadata field may be null, and a field missing from a file is read back as null.
	 */
	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public String website;
	public String copyright;
	public String options;
	public String authorId;
	public String resourcesBasePath;
	public String artworkBasePath;
	public String extension;

	/** the tracks, in play order */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	/** names of the metadata fields in a playlist file, in the order of metadata() */
	private static final String[] KEYS = { "id", "title", "description", "author", "category",
			"artwork", "website", "copyright", "options", "authorId", "resourcesBasePath",
			"artworkBasePath", "extension" };

	/**
	 * Return the metadata fields, in the order of KEYS.
	 *
	 * @return
	 *            The values of the metadata fields.
	 */
	String[] metadata() {
		// Index i matches KEYS[i]. For example, index 9 is authorId and index 12 is extension.
		// Adding a field therefore means changing this array, KEYS and setMetadata together.
		return new String[] { id, title, description, author, category, artwork, website,
				copyright, options, authorId, resourcesBasePath, artworkBasePath, extension };
	} // end metadata()

	/**
	 * Set the metadata fields, in the order of KEYS.
	 *
	 * @param values
	 *            The values of the metadata fields.
	 */
	void setMetadata(final String[] values) {
		// values needs at least 13 entries in KEYS order. A shorter array throws
		// ArrayIndexOutOfBoundsException partway through, after the earlier fields have already
		// been changed.
		id = values[0];
		title = values[1];
		description = values[2];
		author = values[3];
		category = values[4];
		artwork = values[5];
		website = values[6];
		copyright = values[7];
		options = values[8];
		authorId = values[9];
		resourcesBasePath = values[10];
		artworkBasePath = values[11];
		extension = values[12];
	} // end setMetadata()

	/**
	 * Reads a playlist file from the app's private files, or writes one there. The file holds the
	 * playlist as JSON, with the time it was saved.
	 */
	public static class PlaylistLoader {

		/** the states of a loader or expander */
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** current state; a cancel sets CANCELLED from another thread */
		public volatile LoaderState state = LoaderState.PENDING;

		/** when the playlist was saved, in milliseconds since the epoch */
		public long timestamp;

		/** the playlist read, or the one to write */
		private Playlist playlist;

		/**
		 * Create a loader that reads a playlist.
		 */
		public PlaylistLoader() {
		} // end ctor

		/**
		 * Create a loader that writes a playlist.
		 *
		 * @param playlist
		 *            The Playlist to write.
		 */
		public PlaylistLoader(final Playlist playlist) {
			// Only this constructor gives save() a playlist. A loader made with no argument has
			// one only after a successful load().
			this.playlist = playlist;
		} // end ctor

		/**
		 * Read a playlist file.
		 *
		 * @param context
		 *            The current context.
		 *
		 * @param name
		 *            The name of the file in the app's private files.
		 *
		 * @throws FileNotFoundException
		 *            If there is no such file.
		 *
		 * @throws IOException
		 *            If the file cannot be read or is not a playlist.
		 */
		public void load(final Context context, final String name) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// A missing file throws FileNotFoundException, which is an IOException, so the
				// second catch sets FAILED and rethrows it.
				final FileInputStream in = context.openFileInput(name);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// read returns -1 at end of stream. Only the count actually read is copied, so
					// a short final read adds no leftover buffer bytes.
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					} // end while
				} finally {
					in.close();
				} // end try

				// The whole file is decoded as UTF-8, the encoding save() writes, before it is
				// parsed. Text that is not a JSON object throws JSONException.
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final Playlist read = new Playlist();
				final String[] values = new String[KEYS.length];
				for (int i = 0; i < KEYS.length; i++) {
					// optString with a null fallback gives null for an absent key. save() omits
					// null fields because Android's JSONObject.put removes a key whose value is
					// null, so null fields come back as null.
					values[i] = json.optString(KEYS[i], null);
				} // end for
				read.setMetadata(values);

				// Unlike the metadata, tracks is required: getJSONArray throws JSONException when
				// it is missing or is not an array, and the whole load fails.
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(track.optString("title", null),
							track.optString("url", null), track.optString("description", null),
							track.optString("type", null));
					// optInt gives 0 when bitrate is absent or is not a number.
					item.bitrate = track.optInt("bitrate");
					read.tracks.add(item);
				} // end for

				// timestamp is also required. timestamp and playlist are assigned only after every
				// part has parsed, so a failed load keeps the loader's previous values.
				timestamp = json.getLong("timestamp");
				playlist = read;
			} catch (final JSONException ex) {
				state = LoaderState.FAILED;
				throw new IOException("not a playlist file: " + name, ex);
			} catch (final IOException ex) {
				state = LoaderState.FAILED;
				throw ex;
			} // end try

			// Only RUNNING becomes FINISHED. If another thread set CANCELLED during the read, that
			// state is kept, even though playlist has already been replaced.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			} // end if
		} // end load()

		/**
		 * Write the playlist to a file, stamped with the current time.
		 *
		 * @param context
		 *            The current context.
		 *
		 * @param name
		 *            The name of the file in the app's private files.
		 *
		 * @throws IOException
		 *            If the file cannot be written.
		 */
		public void save(final Context context, final String name) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// The time is read once, so the stamp written into the file and the timestamp
				// field always match.
				final long now = System.currentTimeMillis();
				final JSONObject json = new JSONObject();
				json.put("timestamp", now);
				// playlist must be non-null here; it comes from the writing constructor or from an
				// earlier load().
				final String[] values = playlist.metadata();
				for (int i = 0; i < KEYS.length; i++) {
					json.put(KEYS[i], values[i]);
				} // end for

				final JSONArray tracks = new JSONArray();
				// Each track is written with the same five keys that load() reads back.
				for (final AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
							.put("description", item.description).put("type", item.type)
							.put("bitrate", item.bitrate));
				} // end for
				json.put("tracks", tracks);

				// MODE_PRIVATE replaces any existing file of this name instead of appending to it.
				final FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				} // end try
				// timestamp changes only after the bytes are written and the stream is closed, so
				// a failed write keeps the old stamp.
				timestamp = now;
			} catch (final JSONException ex) {
				state = LoaderState.FAILED;
				throw new IOException("cannot write playlist file: " + name, ex);
			} catch (final IOException ex) {
				state = LoaderState.FAILED;
				throw ex;
			} // end try

			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			} // end if
		} // end save()

		/**
		 * Return the playlist read by load().
		 *
		 * @param context
		 *            The current context.
		 *
		 * @return
		 *            The Playlist, or null if none was read.
		 */
		public Playlist createPlaylist(final Context context) {
			// Returns the loader's own instance, not a copy. The context is not used.
			return playlist;
		} // end createPlaylist()

		/** @return True if the loader was cancelled. */
		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		} // end isCancelled()

		/** @return True if reading or writing failed. */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		} // end hasFailed()

		/** @return True if the loader has not started yet. */
		public boolean isPending() {
			return state == LoaderState.PENDING;
		} // end isPending()

		/** @return True if the loader is reading or writing. */
		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		} // end isRunning()
	} // end PlaylistLoader

	/**
	 * Builds a full playlist from a sparse one's metadata and the track arrays of the resources.
	 * Set the metadata fields, call addTracks, then build.
	 */
	public static class PlaylistExpander extends Playlist {

		/** current state; cancel() sets CANCELLED from another thread */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Create an expander.
		 *
		 * @param id
		 *            The ID of the playlist.
		 *
		 * @param title
		 *            The title of the playlist.
		 */
		public PlaylistExpander(final String id, final String title) {
			// Only id and title are set here. The other inherited metadata fields stay null until
			// the caller assigns them.
			this.id = id;
			this.title = title;
		} // end ctor

		/**
		 * Add one track per file, after the tracks already there.
		 *
		 * @param files
		 *            The URL of each track.
		 *
		 * @param titles
		 *            The title of each track.
		 *
		 * @param descriptions
		 *            The description of each track.
		 *
		 * @param trackTypes
		 *            The type name of each track, such as audio or playlist.
		 *
		 * @return
		 *            This expander.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			// A new list, so a sparse playlist whose tracks were handed over stays as it was.
			final List<AudioItem> added = new ArrayList<AudioItem>(tracks);
			// All four arrays are read at the same index, so titles, descriptions and trackTypes
			// must be at least as long as files. The cancel check lets another thread stop the
			// loop between items, and the tracks added before that point are kept.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				added.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			} // end for
			// Because the field is replaced rather than the shared list grown, a playlist built
			// earlier keeps its old list unchanged.
			tracks = added;

			return this;
		} // end addTracks()

		/**
		 * Build the playlist.
		 *
		 * @return
		 *            A new Playlist with this expander's fields and tracks, or null if cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			} // end if

			final Playlist playlist = new Playlist();
			// metadata() and setMetadata() both use KEYS order, so all thirteen fields copy across
			// by index.
			playlist.setMetadata(metadata());
			// The built playlist shares this expander's list until the next addTracks swaps in a
			// copy, so until then an edit to either one's tracks shows in both.
			playlist.tracks = tracks;
			state = PlaylistLoader.LoaderState.FINISHED;

			return playlist;
		} // end build()

		/** Stop adding tracks; build() then returns null. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		} // end cancel()

		/** @return True if the expander was cancelled. */
		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		} // end isCancelled()

		/** @return True if no tracks have been added yet. */
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		} // end isPending()

		/** @return True if tracks have been added and the playlist is not built yet. */
		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		} // end isRunning()
	} // end PlaylistExpander
} // end Playlist
