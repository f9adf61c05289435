// Stand-in for the host platform's audio output, one for all audio programs. WAV (and what else
// JavaSound reads) is decoded by JavaSound, MP3 by jlayer; the sound goes to the audio device
// where one exists, else it is discarded while the playing time still advances. At the end of a
// song the owning player moves on (forward). Tags are read with mp3agic.
package com.pelnono.platform.audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * One shared player keeps at most one Playback thread. play stops the current one, opens the media
 * as signed 16-bit PCM (or other signed PCM JavaSound gives), and starts a daemon thread that
 * reads buffers of about a tenth of a second. Each buffer goes to the line, or the thread sleeps
 * for its length, and a time update fires at each new whole second. A playback that ends on its
 * own while still current clears itself through ended and calls the owner's forward; one finished
 * by stop or play never does, since finish makes waitWhilePaused return false.
 */
public class AudioPlayer {
    private static final AudioPlayer instance = new AudioPlayer();
    private Playback current;

    public static AudioPlayer getInstance() { return instance; }
    public List getSupportedFileTypes() { return Arrays.asList("mp3", "wav"); }

    /** Starts playing the media (a file or a stream URL) and returns. */
    public synchronized void play(AbstractMediaPlayer owner, Media media) throws AudioException {
        stop();
        current = new Playback(owner, media, open(media));
        current.start();
    }
    public synchronized void pause() { if (current != null) current.setPaused(true); }
    public synchronized void resume() { if (current != null) current.setPaused(false); }
    public synchronized void stop() {
        if (current != null) current.finish();
        current = null;
    }

    private synchronized boolean ended(Playback p) {
        if (current != p) return false;
        current = null;
        return true;
    }

    private static AudioInputStream open(Media media) throws AudioException {
        String name = media.isStream() ? media.getStreamURL().getPath() : media.getAbsolutePath();
        try {
            InputStream in = new BufferedInputStream(media.isStream() ? media.getStreamURL().openStream() : new FileInputStream(name));
            String lower = name.toLowerCase();
            // A stream URL is decoded as MP3 unless its path ends in .wav, while a file is decoded
            // as MP3 only when its name ends in .mp3.
            if (lower.endsWith(".mp3") || media.isStream() && !lower.endsWith(".wav")) {
                Mp3Stream mp3 = new Mp3Stream(in);
                return new AudioInputStream(mp3, mp3.format, AudioSystem.NOT_SPECIFIED);
            }
            AudioInputStream ais = AudioSystem.getAudioInputStream(in);
            AudioFormat f = ais.getFormat();
            if (f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) return ais;
            return AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), ais);
        } catch (Exception e) {
            throw new AudioException("Cannot play " + name + ": " + e.getMessage(), e);
        }
    }

    /** Reads the tags and length of a song file; false when it is no readable audio file. */
    public boolean getMetadata(Media media) {
        String path = media.getAbsolutePath();
        if (path == null || !new File(path).isFile()) return false;
        File file = new File(path);
        try {
            if (path.toLowerCase().endsWith(".mp3")) {
                Mp3File mp3 = new Mp3File(path);
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                if (tag != null) {
                    media.setTitle(tag.getTitle());
                    media.setArtist(tag.getArtist());
                    media.setAlbum(tag.getAlbum());
                    media.setGenre(tag.getGenreDescription());
                    media.setYear(tag.getYear());
                    media.setTrackNumber(tag.getTrack() == null ? null : tag.getTrack().replaceFirst("/.*", ""));
                }
                media.setPlayingTime((int) mp3.getLengthInSeconds());
            } else {
                AudioFileFormat f = AudioSystem.getAudioFileFormat(file);
                media.setPlayingTime((int) (f.getFrameLength() / f.getFormat().getFrameRate()));
            }
        } catch (Exception e) {
            return false;
        }
        if (media.getTitle() == null || media.getTitle().trim().length() == 0) {
            media.setTitle(file.getName().replaceFirst("\\.[^.]*$", ""));
        }
        media.setFileSize((int) file.length());
        return true;
    }

    /** The playing of one media on its own thread. */
    private class Playback extends Thread {
        private final AbstractMediaPlayer owner;
        private final Media media;
        private final AudioInputStream in;
        private volatile SourceDataLine line;
        private boolean paused, finished;
        private int seconds;

        Playback(AbstractMediaPlayer owner, Media media, AudioInputStream in) {
            super("AudioPlayer");
            setDaemon(true);
            this.owner = owner;
            this.media = media;
            this.in = in;
        }
        synchronized void setPaused(boolean on) {
            paused = on;
            notifyAll();
        }
        synchronized void finish() {
            finished = true;
            notifyAll();
            if (line != null) line.close();
        }
        private synchronized boolean waitWhilePaused() throws InterruptedException {
            while (paused && !finished) wait();
            return !finished;
        }

        public void run() {
            AudioFormat f = in.getFormat();
            int frameSize = f.getFrameSize();
            // For example, 44100 Hz 16-bit stereo has 4-byte frames, so the buffer holds 4410
            // frames, or 17640 bytes.
            byte[] buf = new byte[frameSize * Math.max(1, (int) f.getFrameRate() / 10)];
            long frames = 0;
            try {
                try {
                    SourceDataLine l = AudioSystem.getSourceDataLine(f);
                    l.open(f);
                    l.start();
                    line = l;
                } catch (Exception | LinkageError noDevice) {
                    line = null;
                }
                int n;
                while (waitWhilePaused() && (n = in.read(buf)) > 0) {
                    SourceDataLine l = line;
                    if (l != null) l.write(buf, 0, n);
                    else Thread.sleep((long) (1000L * n / frameSize / f.getFrameRate()));
                    frames += n / frameSize;
                    if ((int) (frames / f.getFrameRate()) != seconds) {
                        seconds = (int) (frames / f.getFrameRate());
                        owner.fireTimeUpdate(new MediaEvent(owner, media, seconds));
                    }
                }
                if (line != null && waitWhilePaused()) line.drain();
            } catch (Exception e) {
                System.err.println("AudioPlayer: " + e);
            } finally {
                if (line != null) line.close();
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            if (waitWhilePausedQuietly() && ended(this)) {
                try {
                    owner.forward();
                } catch (MediaException e) {
                    System.err.println("AudioPlayer: " + e);
                }
            }
        }
        private boolean waitWhilePausedQuietly() {
            try {
                return waitWhilePaused();
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** 16-bit PCM decoded from an MP3 stream by jlayer, frame by frame. */
    private static class Mp3Stream extends InputStream {
        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();
        final AudioFormat format;
        private byte[] pcm;
        private int pos;

        Mp3Stream(InputStream in) throws Exception {
            bitstream = new Bitstream(in);
            if (!decodeFrame()) throw new IOException("no MPEG frames");
            format = new AudioFormat(decoder.getOutputFrequency(), 16, decoder.getOutputChannels(), true, false);
        }
        private boolean decodeFrame() throws Exception {
            Header h = bitstream.readFrame();
            if (h == null) return false;
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            bitstream.closeFrame();
            short[] samples = out.getBuffer();
            // Each sample is stored low byte first, to match the little-endian format built in the
            // constructor.
            pcm = new byte[out.getBufferLength() * 2];
            for (int i = 0; i < out.getBufferLength(); i++) {
                pcm[2 * i] = (byte) samples[i];
                pcm[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            pos = 0;
            return true;
        }
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                while (pos >= pcm.length) {
                    if (!decodeFrame()) return -1;
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            int n = Math.min(len, pcm.length - pos);
            System.arraycopy(pcm, pos, b, off, n);
            pos += n;
            return n;
        }
        public void close() throws IOException {
            try {
                bitstream.close();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
