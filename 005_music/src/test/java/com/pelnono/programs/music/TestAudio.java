/*
 * Builds a small MP3 test file. It writes silent frames to a temporary file and lets mp3agic read
 * that file. It then attaches a new ID3v2.4 tag holding the given title, artist, album and track,
 * and saves the tagged copy to the caller's file.
 */
package com.pelnono.programs.music;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

/** Small test songs: silent MP3 frames with ID3v2 tags. */
class TestAudio {
    /** An MP3 of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) with its tags. */
    static File mp3(File file, double seconds, String title, String artist, String album, String track) throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // One frame is written per 1152 samples at 44100 per second. For example, 2 seconds gives
        // 88200 / 1152 = 76.56, so i runs from 0 to 76 and 77 frames are written.
        for (int i = 0; i < seconds * 44100 / 1152; i++) {
            // Only the four header bytes are set; the rest of each 417-byte frame stays zero.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            frames.write(frame);
        }
        File raw = File.createTempFile("frames", ".mp3");
        Files.write(raw.toPath(), frames.toByteArray());
        // Mp3File reads from a path, so the frames go through a temporary file before they can be
        // tagged.
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setTrack(track);
        tag.setYear("2006");
        tag.setGenre(17);
        mp3.setId3v2Tag(tag);
        // The tagged copy is saved to a different path from the one read, and the raw temporary
        // file is deleted afterwards.
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }
}
