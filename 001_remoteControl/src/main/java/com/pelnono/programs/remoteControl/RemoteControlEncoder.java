package com.pelnono.programs.remoteControl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * One encoder of a device page: the IR codes of one remote, either LIRC timing and codes or
 * learned codes, and the IR device that sends and receives them.  The device is written and read
 * as little-endian ints: carrier frequency, duty cycle, then pulse and space durations in
 * microseconds.  Its path is the host setting pepper.irDevice (default /dev/pepperIR).
 */
public class RemoteControlEncoder {
	
	private static final String IR_DEVICE_NAME = "/dev/pepperIR";
	private static final int DEFAULT_FREQUENCY = 38000;
	private static final int DUTY_CYCLE = 50;
	private static final int LEARN_RCV_BUFFER_SIZE = 1000;
	
	RemoteControl program;
	private String pageId;
	private Element encoderEl;
	private String displayName;
	
	public RemoteControlEncoder(RemoteControl program, String pageId, Element encoderEl, String displayName) {
		this.program = program;
		this.pageId = pageId;
		this.encoderEl = encoderEl;
		this.displayName = displayName;
	}
	
	/** The id of the device page; several encoders of one page share it. */
	public String getName() {
		return pageId;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/** The name of the remote (LIRC "name"), else the display name. */
	public String getShortName() {
		return encoderEl.getAttributeValue("name", displayName);
	}
	
	public boolean implementsButton(String buttonName) {
		return getButton(buttonName) != null;
	}
	
	// Button names match ignoring case, as the actions compare encodings.
	private Element getButton(String buttonName) {
		Element buttonsEl = encoderEl.getChild("buttons");
		if (buttonsEl != null) {
			Iterator itr = buttonsEl.getChildren("button").iterator();
			while (itr.hasNext()) {
				Element buttonEl = (Element)itr.next();
				if (buttonName.equalsIgnoreCase(buttonEl.getAttributeValue("name"))) {
					return buttonEl;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sends the button's code once.  A repeat press sends the LIRC repeat code if the remote has
	 * one, or only the repeating part of a learned code.  Returns after the code's trailing gap.
	 */
	public void pressButton(String buttonName, boolean repeat) throws Exception {
		Element buttonEl = getButton(buttonName);
		if (buttonEl == null) {
			throw new Exception("Button '" + buttonName + "' not programmed on " + getShortName());
		}
		List train = new ArrayList();
		int frequency;
		if ("learned".equals(buttonEl.getAttributeValue("hexcode"))) {
			frequency = addLearnedCode(train, buttonEl.getTextTrim(), repeat);
		} else {
			frequency = intValue("frequency", DEFAULT_FREQUENCY);
			addLircCode(train, buttonEl.getAttributeValue("code"), repeat);
		}
		// The device takes pulse ... pulse; a trailing space is waited out instead.
		int gap = !train.isEmpty() && train.size() % 2 == 0 ? ((Integer)train.remove(train.size() - 1)).intValue() : 0;
		int[] data = new int[train.size() + 2];
		data[0] = frequency;
		data[1] = DUTY_CYCLE;
		for (int i = 0; i < train.size(); i++) {
			data[i + 2] = ((Integer)train.get(i)).intValue();
		}
		write(data);
		Thread.sleep(gap / 1000);
	}
	
	// LIRC: header, plead, pre_data, pre, code, post, post_data, ptrail, gap; bits sent MSB first
	// (LSB first with the flag REVERSE), bi-phase with the flag RC5 or SHIFT_ENC.
	private void addLircCode(List train, String code, boolean repeat) {
		if (repeat && encoderEl.getChild("repeat") != null) {
			addPair(train, "repeat");
		} else {
			addPair(train, "header");
			add(train, intValue("plead", 0), true);
			addBits(train, encoderEl.getChildTextTrim("pre_data"), intValue("pre_data_bits", 0));
			addPair(train, "pre");
			addBits(train, code, intValue("bits", 0));
			addPair(train, "post");
			addBits(train, encoderEl.getChildTextTrim("post_data"), intValue("post_data_bits", 0));
		}
		add(train, intValue("ptrail", 0), true);
		add(train, intValue("gap", 0), false);
	}
	
	private void addBits(List train, String value, int bits) {
		if (value == null) {
			return;
		}
		long code = value.toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(value.substring(2), 16) : Long.parseLong(value);
		boolean biphase = hasFlag("RC5") || hasFlag("SHIFT_ENC");
		for (int n = 0; n < bits; n++) {
			int i = hasFlag("REVERSE") ? n : bits - 1 - n;
			if (((code >>> i) & 1) != 0) {
				addPair(train, "one", biphase);
			} else {
				addPair(train, "zero", false);
			}
		}
	}
	
	private boolean hasFlag(String flag) {
		String flags = encoderEl.getChildTextTrim("flags");
		return flags != null && Arrays.asList(flags.toUpperCase().split("\\s*\\|\\s*")).contains(flag);
	}
	
	private void addPair(List train, String keyword) {
		addPair(train, keyword, false);
	}
	
	// Bi-phase ones are sent space then pulse.
	private void addPair(List train, String keyword, boolean spaceFirst) {
		Element el = encoderEl.getChild(keyword);
		if (el != null) {
			int pulse = Integer.parseInt(el.getAttributeValue("pulse", "0"));
			int space = Integer.parseInt(el.getAttributeValue("space", "0"));
			add(train, spaceFirst ? space : pulse, !spaceFirst);
			add(train, spaceFirst ? pulse : space, spaceFirst);
		}
	}
	
	// Even positions are pulses, odd ones spaces; a duration of the kind just added lengthens it.
	private static void add(List train, int duration, boolean pulse) {
		if (duration <= 0) {
			return;
		}
		int last = train.size() - 1;
		if ((train.size() % 2 == 0) == pulse) {
			train.add(Integer.valueOf(duration));
		} else if (last >= 0) {
			train.set(last, Integer.valueOf(((Integer)train.get(last)).intValue() + duration));
		}
	}
	
	private int intValue(String keyword, int defaultValue) {
		String text = encoderEl.getChildTextTrim(keyword);
		return text == null ? defaultValue : Integer.parseInt(text);
	}
	
	/**
	 * Learned code (see PulseStreamDecoder): 0FFFF, frequency, one-time pairs, repeat pairs, the
	 * durations, all hex, then an optional decimal count of repeats.  Returns the frequency.
	 */
	private int addLearnedCode(List train, String code, boolean repeat) {
		String[] fields = code.split("\\s+");
		int once = Integer.parseInt(fields[2], 16) * 2;
		int repeatLength = Integer.parseInt(fields[3], 16) * 2;
		int repeatStart = 4 + once;
		int times = fields.length > repeatStart + repeatLength ? Integer.parseInt(fields[repeatStart + repeatLength]) : 1;
		if (repeat) {
			once = 0;
			times = 1;
		}
		for (int i = 0; i < once; i++) {
			add(train, Integer.parseInt(fields[4 + i], 16), i % 2 == 0);
		}
		for (int n = 0; n < times; n++) {
			for (int i = 0; i < repeatLength; i++) {
				add(train, Integer.parseInt(fields[repeatStart + i], 16), i % 2 == 0);
			}
		}
		return Integer.parseInt(fields[1], 16);
	}
	
	/**
	 * Reads the pulse stream of a button held down on a physical remote and decodes it; null if
	 * no code could be found.
	 */
	public String learnButton(String name) throws Exception {
		byte[] buffer = new byte[LEARN_RCV_BUFFER_SIZE * 4];
		int bytesRead;
		try (FileInputStream input = new FileInputStream(getDeviceName())) {
			bytesRead = input.read(buffer);
		}
		if (bytesRead < 8) {
			return null;
		}
		if (bytesRead % 4 != 0) {
			throw new IOException("Read must return a multiple of 4 bytes.  Value=" + bytesRead);
		}
		int[] rawData = new int[bytesRead / 4];
		ByteBuffer.wrap(buffer, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(rawData);
		RemoteControl.log.debug("Learning button " + name + " on " + getShortName());
		return new PulseStreamDecoder(this).decode(rawData, rawData.length);
	}
	
	private void write(int[] data) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.asIntBuffer().put(data);
		try (FileOutputStream output = new FileOutputStream(getDeviceName(), true)) {
			output.write(buffer.array());
		}
	}
	
	static String getDeviceName() {
		return System.getProperty("pepper.irDevice", IR_DEVICE_NAME);
	}
}
