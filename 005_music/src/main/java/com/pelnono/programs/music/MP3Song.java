/*
 * Wraps an MP3 file read through the helliker ID3 library and exposes its tag and stream data in
 * two forms: a JDOM document rooted at a Page element with one child per field, and a map from
 * fixed XPath-like strings to text values. The constructor stores a relative path next to the
 * parsed file, and both output methods write that path out as the song URL. Both methods call the
 * same getters but treat the values differently: the map trims text, decodes numeric genres and
 * skips non-positive track numbers, while the document keeps raw values and marks variable bit
 * rates.
 */
package com.pelnono.programs.music;

import helliker.id3.CorruptHeaderException;
import helliker.id3.ID3v2FormatException;
import helliker.id3.MP3File;
import helliker.id3.NoMPEGFramesException;
import helliker.id3.NullsoftID3GenreTable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class MP3Song extends MP3File
{
	/**
	 * Fixed format text written into both outputs, whatever the file's actual content.
	 */
	private static final String MP3_FORMAT = "MP3";
	
	private static final String FILE_SEP = "/";
	private static final String PAGE_EL = "Page";	

	public static final String FILE_EXT = ".mp3";
	
	/**
	 * Each field has an element name used by getTagsAsDoc and a path string used as a map key by
	 * getInitData; they are separate strings, so changing one does not change the other.
	 */
	public static final String ALBUM_EL = "album";
	public static final String ALBUM_XPATH = "/page/album";

	public static final String ARTIST_EL = "artist";
	public static final String ARTIST_XPATH = "/page/artist";

	public static final String BITRATE_EL = "bitRate";
	public static final String BITRATE_XPATH = "/page/bitrate";

	public static final String COMPOSER_EL = "composerURL";
	public static final String COMPOSER_XPATH = "/page/composerURL";
	
	public static final String COVERURL_EL = "coverURL";
	public static final String COVERURL_XPATH = "/page/coverURL";
	
	public static final String ENCODER_EL = "encoder";
	public static final String ENCODER_XPATH = "/page/encoder";

	public static final String FILESIZE_EL = "fileSize";
	public static final String FILESIZE_XPATH = "/page/filesize";

	public static final String SONGURL_EL = "songURL";
	public static final String SONGURL_XPATH = "/page/songURL";

	public static final String FORMAT_EL = "format";
	public static final String FORMAT_XPATH = "/page/format";

	public static final String GENRE_EL = "genre";
	public static final String GENRE_XPATH = "/page/genre";

	public static final String MPEGCHANNELMODE_EL = "MPEGChannelMode";
	public static final String MPEGCHANNELMODE_XPATH = "/page/channelMode";

	public static final String PLAYINGTIME_EL = "playingTime";
	public static final String PLAYINGTIME_XPATH = "/page/playingTime";

	public static final String PLAYINGTIMESTR_EL = "playingTimeStr";
	public static final String PLAYINGTIMESTR_XPATH = "/page/playingTimeStr";

	public static final String SAMPLERATE_EL = "sampleRate";
	public static final String SAMPLERATE_XPATH = "/page/sampleRate";

	public static final String TITLE_EL = "title";
	public static final String TITLE_XPATH = "/page/title";

	public static final String TRACKNUMBER_EL = "trackNumber";
	public static final String TRACKNUMBER_XPATH = "/page/trackNumber";
	
	public static final String YEAR_EL = "year";
	public static final String YEAR_XPATH = "/page/year";

	/**
	 * Caller-supplied path, copied unchanged into the song URL field of both outputs; it is never
	 * read from the file itself.
	 */
	String relPathName;

	public MP3Song(String mp3FileName, String mp3RelPathName)throws CorruptHeaderException,
		     FileNotFoundException,
		     IOException,
		     ID3v2FormatException,
		     NoMPEGFramesException
	{
		// If the superclass constructor throws one of the declared exceptions, no object is
		// created and relPathName is never set.
		super(mp3FileName);
		relPathName = mp3RelPathName;
	}
	
	/**
	 * Gets the page of one mp3 song
	 */
	public Document getTagsAsDoc()throws ID3v2FormatException
	{
		// init the xml doc
		Vector tagVector = new Vector();

		Element albumEl = new Element(ALBUM_EL);
		albumEl.setText(getAlbum());
		tagVector.add(albumEl);

		Element artistEl = new Element(ARTIST_EL);
		artistEl.setText(getArtist());
		tagVector.add(artistEl);

		Element bitrateEl = new Element(BITRATE_EL);
		String bitrateStr;
		// A variable bit rate gets a suffix, e.g. 192 becomes "192 VBR"; the map built in
		// getInitData holds only the number.
		if(isVBR())
			bitrateStr = (new StringBuffer())
				.append(String.valueOf(getBitRate()))
				.append(" VBR")
				.toString();
		else
			bitrateStr = String.valueOf(getBitRate());
		bitrateEl.setText(bitrateStr);
		tagVector.add(bitrateEl);

		Element composerEl = new Element(COMPOSER_EL);
		composerEl.setText(getComposer());
		tagVector.add(composerEl);

		Element encoderEl = new Element(ENCODER_EL);
		encoderEl.setText(getEncodedBy());
		tagVector.add(encoderEl);

		Element filesizeEl = new Element(FILESIZE_EL);
		filesizeEl.setText(String.valueOf(getFileSize()));
		tagVector.add(filesizeEl);

		Element fileURLEl = new Element(SONGURL_EL);
		fileURLEl.setText(relPathName);
		tagVector.add(fileURLEl);

		Element formatEl = new Element(FORMAT_EL);
		formatEl.setText(MP3_FORMAT);
		tagVector.add(formatEl);

		Element genreEl = new Element(GENRE_EL);
		genreEl.setText(getGenre());
		tagVector.add(genreEl);

		Element mpegChannelEl = new Element(MPEGCHANNELMODE_EL);
		mpegChannelEl.setText(getMPEGChannelMode());
		tagVector.add(mpegChannelEl);

		Element playingtimeEl = new Element(PLAYINGTIME_EL);
		playingtimeEl.setText(String.valueOf(getPlayingTime()));
		tagVector.add(playingtimeEl);

		Element playingtimestrEl = new Element(PLAYINGTIMESTR_EL);
		playingtimestrEl.setText(getPlayingTimeString());
		tagVector.add(playingtimestrEl);

		Element samplerateEl = new Element(SAMPLERATE_EL);
		samplerateEl.setText(String.valueOf(getSampleRate()));
		tagVector.add(samplerateEl);

		Element titleEl = new Element(TITLE_EL);
		String title = getTitle();
		// An empty tag title falls back to the file name without its extension, found
		// case-insensitively at its last occurrence, e.g. "Song.MP3" gives "Song"; a name without
		// the extension is used whole.
		if(title.length() > 0)
		{
			titleEl.setText(title);
		}
		else
		{
			String mp3FileName = getFileName();
			int extIndex = mp3FileName.toLowerCase().lastIndexOf(FILE_EXT);
			String mp3TitleName = extIndex >= 0 ? mp3FileName.substring(0, extIndex) : mp3FileName;
			titleEl.setText(mp3TitleName);
		}
		tagVector.add(titleEl);

		Element tracknumberEl = new Element(TRACKNUMBER_EL);
		tracknumberEl.setText(getTrackString());
		tagVector.add(tracknumberEl);

		Element yearEl = new Element(YEAR_EL);
		yearEl.setText(getYear());
		tagVector.add(yearEl);

		// construct the xml doc object
		Element pageFileEl = new Element(PAGE_EL);
		// Children appear in the order they were added to the vector above, which sets the element
		// order in the returned document.
		pageFileEl.setContent(tagVector);
		return new Document(pageFileEl);
	}
	/**
	 * Creates a hashMap that can be used to find the text for the elements
	 */
	public HashMap getInitData()
	{

		// The map is filled inside a single try block: if a getter throws ID3v2FormatException,
		// the stack trace is printed and the returned map holds only the keys put before the
		// failure.
		HashMap initData = new HashMap();
		try {
			// fall back to the file name when the tag has no title
			String title = getTitle();
			if(title.length() <= 0)
			{
				String mp3FileName = getFileName();
				int extIndex = mp3FileName.toLowerCase().lastIndexOf(FILE_EXT);
				if(extIndex >= 0)
					title = mp3FileName.substring(0, extIndex);
				else
					title = mp3FileName;
			}
			// Text values are trimmed here, unlike in getTagsAsDoc, which stores them untrimmed.
			initData.put(ALBUM_XPATH, getAlbum().trim());
			initData.put(ARTIST_XPATH, getArtist().trim());
			initData.put(TITLE_XPATH, title.trim());
			String genre = getGenre().trim();
			// strip the parentheses around a numeric genre like "(17)"
			if(genre.length() > 2 && genre.charAt(0) == '(' && genre.charAt(genre.length() - 1) == ')')
				genre = genre.substring(1, genre.length() - 1);
			// Once the parentheses are removed, a numeric genre is used as an index into the
			// Nullsoft genre table, e.g. "(17)" becomes "17" and then that table entry. Any
			// exception, such as non-numeric text or an index outside the table, is swallowed and
			// the text is kept as is. "()" is never stripped because its length is not above 2.
			try
			{
				int genreNum = Integer.parseInt(genre);
				genre = NullsoftID3GenreTable.getGenres()[genreNum];
			}
			catch(Exception e) {}
			initData.put(GENRE_XPATH, genre.trim());
			initData.put(SONGURL_XPATH, this.relPathName);
			initData.put(BITRATE_XPATH, String.valueOf(getBitRate()));
			initData.put(COMPOSER_XPATH, getComposer().trim());
			initData.put(ENCODER_XPATH, getEncodedBy().trim());
			initData.put(FILESIZE_XPATH, String.valueOf(getFileSize()));
			initData.put(FORMAT_XPATH, MP3_FORMAT);
			initData.put(MPEGCHANNELMODE_XPATH, getMPEGChannelMode());
			initData.put(PLAYINGTIME_XPATH, String.valueOf(getPlayingTime()));
			initData.put(PLAYINGTIMESTR_XPATH, getPlayingTimeString());
			initData.put(SAMPLERATE_XPATH, String.valueOf(getSampleRate()));
			// A track number of zero or less leaves the key out of the map instead of storing a
			// value.
			int track = getTrack();
			if(track > 0)
				initData.put(TRACKNUMBER_XPATH, String.valueOf(track));
			initData.put(YEAR_XPATH, getYear().trim());
		}
		catch (ID3v2FormatException ex)
		{
			ex.printStackTrace();
		}

		// return the init data
		return initData;
	}
}
