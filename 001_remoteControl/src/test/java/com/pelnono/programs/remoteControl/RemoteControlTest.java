/*
 * Drives the remote control program through typed host commands and checks three kinds of result:
 * the saved page XML, read back with XPath; the view's serialized DOM and the shell's last status;
 * and the ints written to the IR device file. Before each test the pepper.irDevice property points
 * the encoder at an empty temporary file, so sent() returns every code written since the file was
 * last deleted, and send() fills it with a receiver stream to learn from. The last three tests
 * build encoders directly from inline XML to pin down how LIRC timing, flags and learned codes
 * become pulse trains.
 */
package com.pelnono.programs.remoteControl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.xml.JDOMUtils;

/** The remote control's jobs through the host stand-in's typed commands, and the encoder's rules. */
public class RemoteControlTest {
    /**
     * Bit OR'd into each pulse duration of a receiver stream built by sony(); spaces are left
     * plain.
     */
    private static final int PULSE = 0x1000000;
    /** Sony 0xA90 (Power) from the test LIRC file, as the device receives it. */
    private static final int[] POWER = { 38000, 50, 2400, 600, 1200, 600, 600, 600, 1200, 600, 600, 600,
        1200, 600, 600, 600, 600, 600, 1200, 600, 600, 600, 600, 600, 600, 600, 600 };

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private PepperHost host;
    private RemoteControl rc;
    private File ir;

    /**
     * The property must be set before any press or learn because the encoder reads it on every
     * device access; it is process-wide, so each test points it at its own file again.
     */
    @Before public void start() throws Exception {
        ir = tmp.newFile("pepperIR");
        System.setProperty("pepper.irDevice", ir.getPath());
        host = new PepperHost(new File("src/main/package/remote"), tmp.newFolder("base"), new PrintStream(text, true));
        rc = (RemoteControl) host.getProgram();
    }

    /** The test LIRC file becomes a device page; returns its id. */
    private String addDevice() {
        // The id is taken from the first entry of the data/devices page list, so this assumes the
        // section holds no other device before the download.
        host.execute("download src/test/resources/sony-rm-y180.conf http://lirc.example/remotes/sony/RM-Y180/");
        return ((Element) rc.getSection("data/devices").getSectionPage().getPageList().get(0)).getAttributeValue("id");
    }
    private void showDevice(String id) {
        host.execute("show data/devices " + id);
        // On an activity page with no TV linked, loadButtonsBuildsTheRemoteAndLoadsItsEncoders
        // shows deviceMissing printed as [script] deviceMissing.
        host.execute("LoadButtons buttons deviceMissing");
    }
    private String watchTv(String deviceId) {
        host.execute("show data/livingroom");
        host.execute("NewActivity \"Watch TV\"");
        if (deviceId != null) host.execute("ChangeActivityDevice TV " + deviceId);
        return rc.getCurrentPage().getId();
    }
    private String dom() throws Exception {
        return rc.getBrowserContainer().getActiveView().serialize();
    }
    private String status() {
        return host.getShell().getLastStatus();
    }
    /**
     * Parses the page file saved as pageId.xml under the program's base directory and returns the
     * XPath string value, which is empty when nothing matches.
     */
    private String saved(String pageId, String xpath) throws Exception {
        Document doc = JDOMUtils.parse(new File(rc.getBaseDirPath(), pageId + ".xml"));
        return XPath.newInstance(xpath).valueOf(doc);
    }
    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout; the
     * assertion after each call does the failing.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }
    /**
     * Overwrites the device file, little-endian as learnButton reads it; the encoder's own writes
     * append instead, which is why tests delete the file between presses.
     */
    private void send(int[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.asIntBuffer().put(data);
        Files.write(ir.toPath(), b.array());
    }
    private int[] sent() throws IOException {
        byte[] b = Files.readAllBytes(ir.toPath());
        int[] data = new int[b.length / 4];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(data);
        return data;
    }
    /** A Sony remote's 12-bit code received `times` times, as the IR receiver reads it. */
    private static int[] sony(int code, int times) {
        // Each frame is 26 ints: index 0 the header pulse, indexes 2 to 24 the twelve bit pulses
        // high bit first, and odd indexes the spaces, the last being the 25000 gap. For 0x290 the
        // first bit is 0, so index 2 is PULSE|610; the third bit is 1, giving PULSE|1210 at index
        // 6.
        int[] d = new int[26 * times];
        for (int t = 0; t < times; t++) {
            d[26 * t] = PULSE | 2420;
            for (int i = 0; i < 12; i++) d[26 * t + 2 + 2 * i] = PULSE | ((code >> (11 - i) & 1) != 0 ? 1210 : 610);
            for (int i = 1; i < 26; i += 2) d[26 * t + i] = i == 25 ? 25000 : 590;
        }
        return d;
    }

    @Test public void lircDownloadBecomesADevicePage() throws Exception {
        String id = addDevice();
        assertTrue(text.toString().contains("page created: " + id));
        assertEquals("Sony", saved(id, "/page/@name"));
        assertEquals("TV", saved(id, "/page/devicetype"));
        assertEquals("Ch+", saved(id, "/page/layout/group[@type='nav']/button[1]/@name"));
        assertEquals("RM-Y180", saved(id, "/page/encoder/@name"));
        assertEquals("2400", saved(id, "/page/encoder/header/@pulse"));
        assertEquals("0x090", saved(id, "/page/encoder/buttons/button[@name='Ch+']/@code"));

        File raw = tmp.newFile("raw.conf");
        Files.write(raw.toPath(), "begin remote\n name X\n begin raw_codes\n".getBytes());
        host.execute("download " + raw + " http://lirc.example/remotes/sony/x/");
        assertTrue(text.toString().contains("This type of LIRC file (raw) is not supported"));
    }

    @Test public void loadButtonsBuildsTheRemoteAndLoadsItsEncoders() throws Exception {
        String id = addDevice();
        showDevice(id);
        assertTrue(dom().contains("deviceid=\"" + id + "\" id=\"0\" name=\"Power\""));
        assertNotNull(rc.getEncoder(id, "Power"));

        watchTv(null);
        PrintStream out = System.out;
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // The script line is looked for on System.out, so it is swapped for a buffer and restored
        // in finally; without that, every later test would write into this buffer.
        System.setOut(new PrintStream(script, true));
        try {
            host.execute("LoadButtons buttons deviceMissing");
        } finally {
            System.setOut(out);
        }
        assertTrue(script.toString().contains("[script] deviceMissing"));
        assertNull(rc.getEncoder(id, null));
    }

    @Test public void pressSendsThePulseTrainAndRepeatsWhileHeld() throws Exception {
        showDevice(addDevice());
        host.execute("RemoteControl Power mouseDown");
        host.execute("RemoteControl Power mouseUp");
        // Frequency, duty cycle and train land in the file; the extra pause lets any late write
        // arrive before the file is read.
        waitFor(() -> ir.length() > 0);
        Thread.sleep(200);
        // POWER is the header 2400/600, then twelve bits high first, 1200 for a one and 600 for a
        // zero, each followed by 600: 1010 1001 0000 = 0xA90. The trailing gap is absent because
        // pressButton sleeps it out instead of writing it.
        assertArrayEquals(POWER, sent());

        // Writes append, so the file is deleted to make sent() see only the held Vol+ presses;
        // holding 1.5 s must yield more than three codes.
        ir.delete();
        host.execute("RemoteControl Vol+ mouseDown");
        Thread.sleep(1500);
        host.execute("RemoteControl Vol+ mouseUp");
        Thread.sleep(200);
        assertTrue(sent().length > 3 * POWER.length);

        host.execute("RemoteControl Eject mouseDown");
        // An unprogrammed button ends up in the status line and the command itself returns
        // normally.
        waitFor(() -> status().equals("Button 'Eject' not programmed"));
        assertEquals("Button 'Eject' not programmed", status());
    }

    @Test public void learnButtonStoresTheDecodedCode() throws Exception {
        String id = addDevice();
        showDevice(id);
        // The assertions show one frame is not enough to learn from, while five frames are.
        send(sony(0x290, 1));
        host.execute("LearnButton 1");
        assertEquals("Unable to learn button; please try again", status());

        send(sony(0x290, 5));
        host.execute("LearnButton 1");
        assertEquals("Button Input learned", status());
        assertEquals("learned", saved(id, "/page/encoder/buttons/button[@name='Input']/@hexcode"));
        // The stored text follows the learned format: 09c40 is 40000, 00 one-time pairs, 0d = 13
        // repeat pairs, then 0960 = 2400 and 0258 = 600 as the first durations, evened out from
        // the received 2420 and 590.
        assertTrue(saved(id, "/page/encoder/buttons/button[@name='Input']").startsWith("0FFFF 09c40 00 0d 0960 0258 0258 0258"));
    }

    @Test public void editActionsChangeAndSaveTheLayout() throws Exception {
        String id = addDevice();
        showDevice(id);
        host.execute("GetEncodings encodings");
        assertTrue(dom().contains("<option value=\"Ch+\">Ch+</option>"));
        host.execute("SetEncoding 2 Mute");
        host.execute("RenameButton 0 On");
        host.execute("AddButton 17");
        host.execute("DeleteButton 1");
        assertEquals("Mute", saved(id, "/page/layout/group/button[@name='Info']/@encoding"));
        assertEquals("Power", saved(id, "/page/layout/group/button[@name='On']/@encoding"));
        // An empty value means no button named Input is left after DeleteButton 1.
        assertEquals("", saved(id, "/page/layout/group/button[@name='Input']/@name"));
        assertEquals("3", saved(id, "/page/layout/group[@type='nav']/button[@name='button']/@col"));
    }

    @Test public void deviceTypeChoosesTheStandardLayout() throws Exception {
        String id = addDevice();
        showDevice(id);
        host.execute("GetDeviceTypes devicetype");
        assertTrue(dom().contains("<option selected=\"true\">TV</option>"));
        host.execute("ChangeDeviceType DVD");
        assertEquals("DVD", saved(id, "/page/devicetype"));
        // The new type brings its standard layout, whose second basic button is Eject for DVD; an
        // unknown type is reported in the status.
        assertEquals("Eject", saved(id, "/page/layout/group[@type='basic']/button[2]/@name"));
        host.execute("ChangeDeviceType Toaster");
        assertEquals("Unknown device type Toaster", status());
    }

    @Test public void activityPagesLinkDevices() throws Exception {
        String id = addDevice();
        String activity = watchTv(null);
        assertEquals("Watch TV", saved(activity, "/page/@type"));
        assertEquals("data/livingroom", rc.getCurrentPage().getSection().getId());
        host.execute("GetAvailableDevices devices");
        assertTrue(dom().contains("<option value=\"" + id + "\">Sony TV</option>"));
        host.execute("ChangeActivityDevice TV " + id);
        assertEquals(id, saved(activity, "/page/devices/device[@type='TV']/@id"));
    }

    @Test public void titanTvFileTunesTheChannelChanger() throws Exception {
        showDevice(addDevice());
        // A listing for channel 12 makes no page and sends two codes, one per digit, appended one
        // after the other in the device file, each POWER.length ints long.
        host.execute("download src/test/resources/program.tvpi http://www.titantv.example/tvpi?id=7");
        assertEquals("Watch Evening News on channel 12", status());
        assertTrue(text.toString().contains("page created: null"));
        int[] digits = sent();
        assertEquals(2 * POWER.length, digits.length);
        // Index 18 is the pulse of the eighth bit of the first code (4 + 2 × 7), and POWER.length
        // + 4 the pulse of the first bit of the second; 1200 marks each as a one.
        assertEquals(1200, digits[18]);
        assertEquals(1200, digits[POWER.length + 4]);

        File noChannel = tmp.newFile("nochannel.tvpi");
        Files.write(noChannel.toPath(), "<tv-viewer-info><program/></tv-viewer-info>".getBytes());
        host.execute("download " + noChannel + " http://www.titantv.example/tvpi");
        assertEquals("No channel info in file downloaded from TitanTV", status());
        host.execute("download " + tmp.getRoot() + "/missing.tvpi http://www.titantv.example/tvpi");
        assertEquals("Unable to decrypt downloaded file from TitanTV", status());
        assertTrue(text.toString().contains("download failed:"));
        Files.write(noChannel.toPath(), "<tv-viewer-info><program><rf-channel>12a</rf-channel></program></tv-viewer-info>".getBytes());
        // Clearing the output makes the next check see only the non-numeric channel's failure.
        text.reset();
        host.execute("download " + noChannel + " http://www.titantv.example/tvpi");
        assertTrue(text.toString().contains("download failed:"));
    }

    @Test public void nowWatchingNamesActivityDeviceAndRoom() throws Exception {
        assertEquals("Nothing is being watched", rc.getProperty("current"));
        watchTv(addDevice());
        host.execute("LoadButtons buttons deviceMissing");
        assertEquals("Watch TV with the Sony TV in the Living Room", rc.getProperty("current"));
    }

    @Test public void lircTimingBuildsThePulseTrain() throws Exception {
        Element encoder = JDOMUtils.parse(new java.io.ByteArrayInputStream((
            "<encoder><bits>8</bits><frequency>36000</frequency><header pulse='9000' space='4500'/>"
            + "<one pulse='560' space='1690'/><zero pulse='560' space='560'/><ptrail>560</ptrail>"
            + "<pre_data_bits>4</pre_data_bits><pre_data>0x9</pre_data><repeat pulse='9000' space='2250'/>"
            + "<gap>1000</gap><buttons><button name='Ok' code='0x81'/></buttons></encoder>").getBytes())).getRootElement();
        RemoteControlEncoder e = new RemoteControlEncoder(rc, "data/x", encoder, "X");
        // The lower-case name still finds Ok. Trace: header 9000/4500; pre_data 0x9 in 4 bits
        // gives 1,0,0,1 and code 0x81 in 8 bits gives 1,0,0,0,0,0,0,1, a one being 560/1690 and a
        // zero 560/560; ptrail adds a 560 pulse, and the 1000 gap, a final space, is dropped and
        // slept as 1 ms. The frequency 36000 comes from the encoder.
        e.pressButton("ok", false);
        assertArrayEquals(new int[] { 36000, 50, 9000, 4500, 560, 1690, 560, 560, 560, 560, 560, 1690,
            560, 1690, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 1690, 560 }, sent());
        ir.delete();
        // With a repeat element, a repeat press sends only that pair and then ptrail: 9000, 2250,
        // 560.
        e.pressButton("Ok", true);
        assertArrayEquals(new int[] { 36000, 50, 9000, 2250, 560 }, sent());
    }

    @Test public void lircFlagsChooseTheBitEncoding() throws Exception {
        Element encoder = JDOMUtils.parse(new java.io.ByteArrayInputStream((
            "<encoder><bits>4</bits><flags>RC5|CONST_LENGTH</flags><one pulse='889' space='889'/><zero pulse='889' space='889'/>"
            + "<plead>889</plead><gap>1000</gap><buttons><button name='Mute' code='0xD'/></buttons></encoder>").getBytes())).getRootElement();
        RemoteControlEncoder e = new RemoteControlEncoder(rc, "data/x", encoder, "X");
        // RC5 sends a one as space then pulse and a zero as pulse then space, and add joins
        // neighbours of one kind. For 0xD = 1101: plead 889, then 889 space and 889 pulse twice,
        // the zero's pulse joins the previous pulse to 1778, its space joins the last one's space
        // to 1778, then a final 889 pulse. CONST_LENGTH has no effect here.
        e.pressButton("Mute", false);
        assertArrayEquals(new int[] { 38000, 50, 889, 889, 889, 889, 1778, 1778, 889 }, sent());
        ir.delete();
        // Flags are read on every press, so editing the element changes the next send; REVERSE
        // sends 1101 low bit first, as 1,0,1,1.
        encoder.getChild("flags").setText("RC5|REVERSE");
        e.pressButton("Mute", false);
        assertArrayEquals(new int[] { 38000, 50, 889, 889, 1778, 1778, 889, 889, 889 }, sent());
    }

    @Test public void learnedCodeRoundTrip() throws Exception {
        Element encoder = new Element("encoder").addContent(new Element("buttons"));
        RemoteControlEncoder e = new RemoteControlEncoder(rc, "data/x", encoder, "X");
        // Five frames go through the real learnButton and its result becomes the learned button's
        // text, so the press below replays what was decoded.
        send(sony(0x290, 5));
        encoder.getChild("buttons").addContent(new Element("button").setAttribute("name", "Mute")
            .setAttribute("hexcode", "learned").setText(e.learnButton("Mute")));
        ir.delete();
        e.pressButton("Mute", false);
        // The decoded frame for 0x290, with durations evened to 2400, 1200 and 600 except the last
        // bit's pulse at 610, then the 25000 gap.
        int[] code = { 2400, 600, 600, 600, 600, 600, 1200, 600, 600, 600, 1200, 600, 600, 600,
            600, 600, 1200, 600, 600, 600, 600, 600, 600, 600, 610, 25000 };
        // With no one-time part, the non-repeat press sends the repeat part twice, so the stored
        // count is 2; the final gap makes the train even, so it is dropped and slept, leaving 2 +
        // 2 × 26 − 1 = 53 ints at 40000.
        int[] twice = new int[2 + 2 * code.length - 1];
        twice[0] = 40000;
        twice[1] = 50;
        System.arraycopy(code, 0, twice, 2, code.length);
        System.arraycopy(code, 0, twice, 2 + code.length, code.length - 1);
        assertArrayEquals(twice, sent());
        ir.delete();
        // A repeat press drops any one-time part and sends the repeat part once, matching the
        // first 27 ints.
        e.pressButton("Mute", true);
        assertArrayEquals(Arrays.copyOf(twice, 2 + code.length - 1), sent());
        // Fields: frequency 09470 = 38000, one one-time pair 02328 01194 (9000, 4500), two repeat
        // pairs 0230 0230 0230 09c40, then the decimal count 005. A repeat press skips the
        // one-time pair and the count, sending 560, 560, 560 and dropping the 40000 gap.
        encoder.getChild("buttons").addContent(new Element("button").setAttribute("name", "Ok").setAttribute("hexcode", "learned")
            .setText("0FFFF 09470 01 02 02328 01194 0230 0230 0230 09c40 005"));
        ir.delete();
        e.pressButton("Ok", true);
        assertArrayEquals(new int[] { 38000, 50, 560, 560, 560 }, sent());
        // getChild returns the first button, Mute; with no repeat pairs, a repeat press has an
        // empty train and writes only frequency and duty cycle.
        encoder.getChild("buttons").getChild("button").setText("0FFFF 09470 01 00 02328 01194");
        ir.delete();
        e.pressButton("Mute", true);
        assertArrayEquals(new int[] { 38000, 50 }, sent());
    }
}
