/*
 * Plain data holder for one playlist track: four text fields set by the constructor and a bitrate
 * that starts at 0.
 */
package com.garsatro.music.GusttavoLima;

/** One track of a playlist. */
public class AudioItem {

	/** the title shown for the track */
	public String title;

	/** where the track is played or downloaded from */
	public String url;

	/** the description shown for the track */
	public String description;

	/** the name of the track's type in the track types array, such as audio or playlist */
	public String type;

	/** the bitrate found by the track info lookup, 0 until then */
	public int bitrate;

	/**
	 * Create a track.
	 *
	 * @param title
	 *            The title of the track.
	 *
	 * @param url
	 *            Where the track is played from.
	 *
	 * @param description
	 *            The description of the track.
	 *
	 * @param type
	 *            The name of the track's type.
	 */
	public AudioItem(final String title, final String url, final String description,
			final String type) {
		// bitrate is not a parameter, so it keeps Java's default of 0 until other code sets it.
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	} // end ctor
} // end AudioItem
