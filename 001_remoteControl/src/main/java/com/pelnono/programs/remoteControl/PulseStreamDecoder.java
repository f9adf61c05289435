package com.pelnono.programs.remoteControl;

import java.util.ArrayList;

/**
 * PulseStreamDecoder takes an array of pulse and space durations,
 * breaks it into segments that start after a long space and tries
 * to find a repeat section by comparing segments with each other.  If
 * they match (within a tolerance), it may treat a preceding segment as a
 * one-time preface and the matching ones as the repeats.  The code found
 * is normalized and converted to hex format.
 */
public class PulseStreamDecoder {
    
    private static final int DEBUG = 0;
    
    /**
     * Entries with this bit set are pulses, and entries without it are spaces. The duration is in
     * the low 24 bits.
     */
    private static final int PULSE_BIT = 0x1000000; //bit for 24th bit
    private static final int PULSE_MASK = 0xFFFFFF; //for clearing pulse bit
    
    // a reasonable estimate of a "long" space, which indicates
    // a gap between repeats within a pulse stream
    private static final int MIN_GAP_SPACE = 11000;
    // a reasonable estimate of the space following a start
    // pulse within a pulse stream
    private static final int MIN_START_SPACE = 150000;
    // most common carrier frequency, assumed if no other
    // carrier frequency is detected
    private static final int DEFAULT_FREQUENCY = 38000;
    
    // minimum length of a segment to be considered a code
    private static final int MIN_CODE_LENGTH = 14;
    /**
     * Minimum length of the two shorter matching segments in the preface-plus-repeat pattern.
     */
    private static final int MIN_REPEAT_LENGTH = 4;
    // percentage tolerance to consider two durations the same
    private final int MATCH_TOLERANCE = 33; 
    
    // the raw data array this class operates on
    private int[] rawData;
    private int rawDataLength;
    
    private int gap;
    
    // the carrier frequency of the decoded code
    private int frequency;
    
    private int repeat;
    
    private RemoteControlEncoder encoder;
    private ArrayList segments;
    
    private SymbolList symList;
        
    public PulseStreamDecoder(RemoteControlEncoder encoder){
        this.encoder = encoder;
        segments = new ArrayList();
        symList = new SymbolList(encoder.program.getRules());
    }
    
    // Decodes a pulse stream into a hex format code, or null if none found
    public String decode(int[] rawData, int rawDataLength){
        
        // Only the first rawDataLength entries are read. Frequency and repeat are reset on each
        // call so an earlier decode does not carry over.
        this.rawData = rawData;
        this.rawDataLength = rawDataLength;
        String code;
        this.frequency = DEFAULT_FREQUENCY;
        this.repeat = -1;

        // The debug print reads the first two entries, so the stream needs at least two.
        debugPrintPulseStream(rawData, 0, rawDataLength,
            "Raw data: (length=" + rawDataLength + ")");
        
        // look for a repeating code in the raw data
        if ((code = matchDecoder()) != null) {
            return code;
        }
    
        return null;
    }
    
    
    private String matchDecoder(){
        int i, startPulse, nextStart;
        int[] oneTimeCode, repeatCode;

        oneTimeCode = repeatCode = null;
        segments.clear();
        startPulse = findStartPulse(0);
        // -1 means no gap space was found, so there are no segments.
        if (startPulse <= 0)
            return null;

        // step 1: move through the stream and break it up
        // into segments that start with a long space
        for (;;)
        {
            nextStart = findStartPulse(startPulse);
            if (nextStart < 0)
                break;
            
            // A segment runs from one start up to and including the next gap space. Data after the
            // last gap never becomes a segment.
            segments.add(extract(startPulse, nextStart));
            startPulse = nextStart;
        }        
                
        // step 2: try to find a 'repeat' code in the set
        for (i = 0; i < segments.size() - 2; i++)
        {
            oneTimeCode = repeatCode = null;
            int[] cli, clj, clk, clm;
            
            // a repeat code can be seen in one of two ways: sequences
            // of the same length that match, or a longer sequence
            // followed by two matching shorter sequences.
            cli = (int[])segments.get(i);
            clj = (int[])segments.get(i + 1);
            clk = (int[])segments.get(i + 2);
            // Three patterns are tried. Two equal matching neighbours are averaged. An A B A B
            // alternation is joined into A+B. A longer segment followed by two matching shorter
            // ones becomes a one-time preface plus the averaged repeat.
            if (cli.length >= MIN_CODE_LENGTH && cli.length >= clj.length){
                if (cli.length == clj.length){
                    if (codeMatches(cli, clj)) { 
                        repeatCode = averageCode(cli, clj);
                        break;
                    }
                    if (codeMatches(cli, clk) && (i + 3 < segments.size())) {
                        clm = (int[])segments.get(i + 3);
                        if (codeMatches(clj, clm))
                        {
                            repeatCode = new int[cli.length + clj.length];
                            
                            for (i = 0; i < repeatCode.length; i++){
                                if (i < cli.length)
                                    repeatCode[i] = cli[i];
                                else
                                    repeatCode[i] = clj[i - cli.length];
                            }
                            break;
                        }
                    }
                }
                // check the other possibility
                else if ((clj.length >= MIN_REPEAT_LENGTH) && (clj.length == clk.length) &&
                    (codeMatches(clj, clk))){                
                    oneTimeCode = cli;
                    repeatCode = averageCode (clj, clk);
                    break;
                }
            }
        }
                
        if (repeatCode == null){
            return null;
        }
        // This may replace the default frequency and the repeat count with values found by
        // symList.
        normalizeCode(oneTimeCode, repeatCode);
        return convertToHexFormat(this.frequency, oneTimeCode, repeatCode);
    }
    
    private boolean codeMatches(int[] cli, int[] clj){
        int i;
        
        if (cli.length != clj.length)
            return false;
        
        for (i = 0; i < cli.length; i++)
            if (!closeTo (cli[i], clj[i], MATCH_TOLERANCE))
                return false;
        return true;
    }
    
    /**
     * Returns the index just after the first space at or after start that is at least
     * MIN_GAP_SPACE, or -1 if there is none. It steps by 2 on the assumption that pulses and
     * spaces alternate. The last entry is never tested, so a trailing gap never opens an empty
     * segment.
     */
    private int findStartPulse(int start){
        int i;
        
        if (start >= rawDataLength)
            return -1;
        
        i = start;
        // skip a pulse so the search starts on a space
        if ((rawData[i] & PULSE_BIT) != 0)
            i++;
        
        for (; i < rawDataLength - 1; i += 2)
        {
            if (rawData[i] >= MIN_GAP_SPACE)
                return i + 1;
        }
        
        return -1;        
    }
    
    /**
     * Copies entries [start, next) with the pulse bit cleared.
     */
    private int[] extract(int start, int next){
        int i;
        int length;
        int[] segment;

        length = next - start;
        segment = new int[length];
        for (i = 0; i < length; i++)
            segment[i] = rawData[start + i] & PULSE_MASK;
        
        return segment;
    }
    
    /**
     * Integer average that truncates: 561 and 564 give 562. clj must be at least as long as cli.
     */
    private int[] averageCode(int[] cli, int[] clj){
        int[] code;
        int i;
        
        code = new int[cli.length];
        for (i = 0; i < cli.length; i++)
            code[i] = (cli[i] + clj[i]) / 2;
        
        return code;
    }
    
    // true if x and y differ by less than tolerance percent of the smaller one
    private boolean closeTo(int x, int y, int tolerance)
    {
        // Compares the masked durations. 600 vs 800: 200*100/600 = 33, not below 33, so no match.
        // 600 vs 790: 31, so a match.
        int t;
        
        x &= PULSE_MASK;
        y &= PULSE_MASK;
        
        t = Math.abs (x - y);
        x = Math.min(x, y);
        if (t * 100 / x < tolerance)
            return true;
        else
            return false;
    }
    
    
    /**
     * symList is cleared first. Frequency and repeat are only overwritten by a positive frequency
     * or a non-negative repeat.
     */
    public void normalizeCode(int[] oneTimeCode, int[] repeatCode) {    
        int freq, rep;

        this.symList.clear();
        symList.normalizeCode(oneTimeCode, repeatCode);         
        if ((freq = this.symList.getFrequency()) > 0)
            this.frequency = freq;
        if ((rep = this.symList.getRepeat()) >= 0)
            this.repeat = rep; 
    }
    
    /**
     * The output is "0FFFF", the frequency, the one-time pair count, the repeat pair count, then
     * each duration, all in hex with a leading "0". For 38000 Hz and 34 repeat entries this starts
     * "0FFFF 09470 00 011". A non-negative repeat is appended in decimal after "00".
     */
    private String convertToHexFormat(int frequency, int[] oneTimeCode, int[] repeatCode)
    {
        int onceLength = 0;
        int repeatLength = 0;
        String code, rawCode, cqfPrefix;
        
        if (oneTimeCode != null)
            onceLength = oneTimeCode.length;
        if (repeatCode != null)
            repeatLength = repeatCode.length;
        
        cqfPrefix = "0FFFF 0";
        rawCode =
            cqfPrefix + Integer.toString(frequency, 16) + " 0" +
            Integer.toString(onceLength / 2, 16) + " 0" +
            Integer.toString(repeatLength / 2, 16) + " ";
        code = rawCode;
        
        if (onceLength > 0)
           for (int i = 0; i < onceLength; i++)
               code = code + "0" + Integer.toString(oneTimeCode[i], 16) + " ";
        
        if (repeatLength > 0)
           for (int i = 0; i < repeatLength; i++)
               code = code + "0" + Integer.toString(repeatCode[i], 16) + " ";

        if (this.repeat >= 0){
            code += "00" + Integer.toString(this.repeat);
        }

        return code;
    }
    
    
    /**
     * Raw mode applies if either of the first two entries has bits above the mask. Each entry is
     * then labelled P or S by its own bit; otherwise even positions are P and odd positions are S.
     * startPos+1 must be inside the buffer.
     */
    public static void debugPrintPulseStream(int[] buffer, int startPos, int length, String preface){
        String line = "";
        boolean rawMode = false;
        String suffix;
        
        // we shouldn't be seeing the extra modulate bits after decoding
        if (((buffer[startPos] + buffer[startPos+1]) & ~PULSE_MASK) == 0)
        	rawMode = false;
        else
        	rawMode = true;
               
        RemoteControl.log.debug(preface);
        for (int i = 0; i < length; i++){
        	if (rawMode)
            	if ((buffer[startPos+i] & ~PULSE_MASK) != 0)
            		suffix = "P ";
            	else
            		suffix = "S ";
            else {
            	if ((i % 2) == 0)
            		suffix = "P ";
            	else
            		suffix = "S ";
        	}
            line += Integer.toString(buffer[startPos + i] & PULSE_MASK) + suffix;
        }
        RemoteControl.log.debug(line);
    }

}
