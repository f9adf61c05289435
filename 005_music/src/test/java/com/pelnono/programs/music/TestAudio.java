package com.pelnono.programs.music;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

/** Small test songs: silent MP3 frames with ID3v2 tags, and a tone as WAV. */
class TestAudio {
    /** An MP3 of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) with its tags. */
    static File mp3(File file, double seconds, String title, String artist, String album, String track) throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 44100 / 1152; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            frames.write(frame);
        }
        File raw = File.createTempFile("frames", ".mp3");
        Files.write(raw.toPath(), frames.toByteArray());
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setTrack(track);
        tag.setYear("2006");
        tag.setGenre(17);
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    /** A WAV of a 440 Hz tone (8 kHz, 16 bit, mono). */
    static File wav(File file, double seconds) throws Exception {
        int n = (int) (seconds * 8000);
        byte[] pcm = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), f, n), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        mp3(new File(dir, "one.mp3"), 2, "One", "The Band", "First Album", "1");
        mp3(new File(dir, "two.mp3"), 2, "Two", "The Band", "First Album", "2");
        mp3(new File(dir, "three.mp3"), 2, "Three", "Solo", "Other Album", "1");
        wav(new File(dir, "tone.wav"), 2);
    }
}
