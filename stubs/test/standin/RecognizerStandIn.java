/*
 * Stand-in for the speech recognition server the app reaches over SIP (TCP, Constants.DEFAULT_SERVER_PORT),
 * MRCPv2 (TCP, the port its SDP answer names) and RTP (UDP, Speex wideband frames, payload type 102).
 * It listens on loopback only and answers from what it receives:
 *
 * - SIP: an INVITE offering a speechrecog resource and speex/16000 audio opens a channel (an MRCP port,
 *   an RTP port and a channel id) and is answered 200 with the SDP naming them; an offer without them is
 *   answered 488; with `capacity` channels open it is answered 486; while `redirectTo` names a
 *   recognizer ("ip:port", this one too) it is answered 302 with that Contact. Each INVITE is first
 *   answered 100 Trying. OPTIONS and BYE are answered 200 (BYE closes the channel); ACK gets no answer.
 * - MRCP: RECOGNIZE is answered 200 IN-PROGRESS, the audio that then arrives over RTP is decoded (the app's
 *   own Speex decoder) and judged 20 ms frame by frame. The rule:
 *   a frame is speech when its RMS level is at least -40 dBFS; speech runs apart by less than 100 ms are one
 *   word, runs shorter than 60 ms are dropped. The first speech frame sends START-OF-INPUT; 500 ms without
 *   speech after it ends the utterance. No speech within the request's No-Input-Timeout: cause 002
 *   no-input-timeout. Otherwise the utterance is the first grammar option with as many words as it has runs
 *   (none: 001 no-match), and each word is graded by the level of its run: 4 from -14 dBFS, 3 from -20,
 *   2 from -26, else 1; the sentence grade is the rounded mean, a confidence is the word's level above the
 *   speech threshold in dB (at most 99). The NLSML answer carries the option's text as the instance and one
 *   input per word. STOP is answered 200 COMPLETE and ends the request without a result.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecognizerStandIn {
	public static final int SIP_PORT = 8060;
	static final double SPEECH_DB = -40;
	static final int FRAME_MS = 20;

	/** Channels it serves at once. */
	public volatile int capacity = 4;
	/** The recognizer ("ip:port") INVITEs are redirected to, or null. */
	public volatile String redirectTo;
	/** Every SIP and MRCP request received, as its method name, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	/** The Via branch of every SIP request received, in order. */
	public final List<String> branches = Collections.synchronizedList(new ArrayList<>());
	/** The NLSML (or the completion cause when there is none) of each finished recognition, in order. */
	public final List<String> results = Collections.synchronizedList(new ArrayList<>());

	private final ServerSocket mSip;
	private final List<Channel> mChannels = Collections.synchronizedList(new ArrayList<>());
	private final Object mDecoder;
	private final Method mDecode;

	public RecognizerStandIn(int port) throws IOException {
		mSip = new ServerSocket();
		mSip.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		try {
			Class<?> speex = Class.forName("com.velbetec.speechtrainer.codecs.SpeexJni");
			Constructor<?> create = speex.getDeclaredConstructor();
			create.setAccessible(true);
			mDecoder = create.newInstance();
			mDecode = speex.getDeclaredMethod("decode", byte[].class, short[].class, int.class);
			mDecode.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			throw new IOException("No Speex decoder", e);
		}
	}

	public RecognizerStandIn start() {
		thread("SIP accept", () -> {
			while (!mSip.isClosed()) {
				Socket socket = mSip.accept();
				thread("SIP", () -> serveSip(socket));
			}
		});
		return this;
	}

	public void stop() throws IOException {
		mSip.close();
		dropChannels();
	}

	/** Drops every channel and its connections, as a restarting server does. */
	public void dropChannels() {
		for (Channel channel : new ArrayList<>(mChannels)) {
			channel.close();
		}
	}

	public int port() {
		return mSip.getLocalPort();
	}

	/** Channels open now. */
	public int openChannels() {
		return mChannels.size();
	}

	// ---------------------------------------------------------------- SIP

	private void serveSip(Socket socket) throws IOException {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			Channel channel = null;
			Message request;
			while ((request = Message.read(in)) != null) {
				String method = request.startLine.split(" ")[0];
				received.add(method);
				branches.add(request.header("Via").replaceAll(".*branch=", ""));
				switch (method) {
				case "INVITE":
					sipAnswer(s, request, "100 Trying", "", "");
					if (redirectTo != null) {
						sipAnswer(s, request, "302 Moved Temporarily", "Contact: <sip:" + redirectTo + ">\r\n", "");
					} else if (!request.body.contains("a=resource:speechrecog") || !request.body.matches("(?s).*a=rtpmap:\\d+ speex/16000.*")) {
						sipAnswer(s, request, "488 Not Acceptable Here", "", "");
					} else if (mChannels.size() >= capacity) {
						sipAnswer(s, request, "486 Busy Here", "", "");
					} else {
						channel = new Channel();
						sipAnswer(s, request, "200 OK", "Contact: <sip:" + address() + ">\r\nContent-Type: application/sdp\r\n", channel.sdp());
					}
					break;
				case "OPTIONS":
					sipAnswer(s, request, "200 OK", "", "");
					break;
				case "BYE":
					if (channel != null) {
						channel.close();
						channel = null;
					}
					sipAnswer(s, request, "200 OK", "", "");
					break;
				default:
					break;
				}
			}
			if (channel != null) {
				channel.close();
			}
		}
	}

	private String address() {
		return "127.0.0.1:" + port();
	}

	private void sipAnswer(Socket s, Message request, String status, String headers, String body) throws IOException {
		String answer = "SIP/2.0 " + status + "\r\n"
				+ line(request, "Via") + line(request, "From")
				+ "To: <sip:" + address() + ">;tag=" + Integer.toHexString(request.header("Call-ID").hashCode() & 0xfffffff) + "\r\n"
				+ line(request, "Call-ID") + line(request, "CSeq") + headers
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
		s.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
	}

	private static String line(Message m, String name) {
		return name + ": " + m.header(name) + "\r\n";
	}

	// ---------------------------------------------------------------- MRCP and RTP

	/** One SIP session: its MRCP listener and connection, its RTP socket and the request being recognized. */
	private class Channel {
		final String id = UUID.randomUUID().toString().substring(0, 8);
		final ServerSocket mrcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		volatile Recognition current;
		volatile Socket connection;

		Channel() throws IOException {
			mChannels.add(this);
			thread("MRCP", this::serveMrcp);
			thread("RTP", this::receiveRtp);
		}

		String sdp() {
			return "v=0\r\no=- " + id.hashCode() + " 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
					+ "m=application " + mrcp.getLocalPort() + " TCP/MRCPv2 1\r\na=setup:passive\r\na=connection:new\r\n"
					+ "a=channel:" + id + "@speechrecog\r\na=cmid:1\r\n"
					+ "m=audio " + rtp.getLocalPort() + " RTP/AVP 102\r\na=rtpmap:102 speex/16000\r\na=recvonly\r\na=mid:1\r\n";
		}

		void close() {
			mChannels.remove(this);
			Recognition r = current;
			if (r != null) {
				r.stop();
			}
			rtp.close();
			try {
				synchronized (this) {
					mrcp.close();
					if (connection != null) {
						connection.close();
					}
				}
			} catch (IOException e) {
				// closing anyway
			}
		}

		void serveMrcp() throws IOException {
			Socket accepted = mrcp.accept();
			synchronized (this) {
				// A close() that came while accept() was returning has already closed the listener.
				connection = accepted;
				if (mrcp.isClosed()) {
					accepted.close();
				}
			}
			InputStream in = connection.getInputStream();
			Message request;
			while ((request = Message.read(in)) != null) {
				String[] start = request.startLine.split(" ");
				String method = start[2];
				int requestId = Integer.parseInt(start[3]);
				received.add(method);
				if (Integer.parseInt(start[1]) != request.length) {
					mrcpSend(requestId + " 400 COMPLETE", "");
				} else if (method.equals("RECOGNIZE")) {
					Recognition r = new Recognition(this, requestId, options(request.body),
							Integer.parseInt(request.header("No-Input-Timeout")));
					current = r;
					mrcpSend(requestId + " 200 IN-PROGRESS", "");
					thread("Recognize", r::run);
				} else if (method.equals("STOP")) {
					Recognition r = current;
					if (r != null) {
						r.stop();
					}
					mrcpSend(requestId + " 200 COMPLETE", "");
				} else {
					mrcpSend(requestId + " 405 COMPLETE", "");
				}
			}
		}

		/** Sends "MRCP/2.0 len startRest", the Channel-Identifier, the headers and the body. */
		synchronized void mrcpSend(String startRest, String headersAndBody) throws IOException {
			String rest = " " + startRest + "\r\nChannel-Identifier: " + id + "@speechrecog\r\n"
					+ (headersAndBody.isEmpty() ? "\r\n" : headersAndBody);
			int base = "MRCP/2.0 ".length() + rest.length();
			int length = base + Integer.toString(base).length();
			length = base + Integer.toString(length).length();
			connection.getOutputStream().write(("MRCP/2.0 " + length + rest).getBytes(StandardCharsets.US_ASCII));
		}

		void receiveRtp() throws IOException {
			byte[] buffer = new byte[2048];
			short[] pcm = new short[320];
			while (!rtp.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtp.receive(packet);
				int length = packet.getLength();
				if (length < 12 || (buffer[0] & 0xc0) != 0x80 || (buffer[1] & 0x7f) != 102) {
					continue;
				}
				Recognition r = current;
				for (int at = 12 + 4 * (buffer[0] & 0x0f); at < length; ) {
					int frameLength = buffer[at] & 0xff;
					byte[] frame = new byte[frameLength];
					System.arraycopy(buffer, at + 1, frame, 0, Math.min(frameLength, length - at - 1));
					at += 1 + frameLength;
					if (r != null) {
						r.add(level(pcm, decode(frame, pcm)));
					}
				}
			}
		}
	}

	private synchronized int decode(byte[] frame, short[] pcm) {
		try {
			return (Integer) mDecode.invoke(mDecoder, frame, pcm, 1) / 2;
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}

	/** RMS level of the samples in dBFS. */
	static double level(short[] pcm, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += (double) pcm[i] * pcm[i];
		}
		return count == 0 ? -120 : 10 * Math.log10(Math.max(sum / count, 1e-12) / (32768.0 * 32768.0));
	}

	/** The grammar's options, by rule name, from "$optionN = words {optionN};" lines. */
	static Map<String, String> options(String grammar) {
		Map<String, String> options = new LinkedHashMap<>();
		Matcher m = Pattern.compile("\\$(\\w+) = ([^{]*?) \\{\\1\\};").matcher(grammar);
		while (m.find()) {
			options.put(m.group(1), m.group(2));
		}
		return options;
	}

	/** One RECOGNIZE request: the levels of the frames that arrived for it, judged by the rule above. */
	private class Recognition {
		final Channel channel;
		final int requestId;
		final Map<String, String> options;
		final long noInputDeadline;
		final List<Double> frames = new ArrayList<>();
		boolean stopped;

		Recognition(Channel channel, int requestId, Map<String, String> options, int noInputTimeout) {
			this.channel = channel;
			this.requestId = requestId;
			this.options = options;
			noInputDeadline = System.currentTimeMillis() + noInputTimeout;
		}

		synchronized void add(double level) {
			frames.add(level);
			notifyAll();
		}

		synchronized void stop() {
			stopped = true;
			notifyAll();
		}

		void run() throws IOException, InterruptedException {
			boolean startSent = false;
			synchronized (this) {
				while (!stopped) {
					int first = firstSpeech(frames);
					if (first >= 0 && !startSent) {
						channel.mrcpSend("START-OF-INPUT " + requestId + " IN-PROGRESS", "");
						startSent = true;
					}
					if (first < 0 && System.currentTimeMillis() > noInputDeadline) {
						complete("002 no-input-timeout", null);
						return;
					}
					if (first >= 0 && frames.size() - 1 - lastSpeech(frames) >= 500 / FRAME_MS) {
						complete(null, words(frames));
						return;
					}
					wait(FRAME_MS);
				}
			}
		}

		void complete(String cause, List<double[]> words) throws IOException {
			channel.current = null;
			String option = null;
			for (Map.Entry<String, String> o : options.entrySet()) {
				if (option == null && words != null && o.getValue().split(" ").length == words.size()) {
					option = o.getKey();
				}
			}
			if (cause == null && option == null) {
				cause = "001 no-match";
			}
			String body = "";
			if (cause == null) {
				cause = "000 success";
				String[] text = options.get(option).split(" ");
				StringBuilder inputs = new StringBuilder();
				int gradeSum = 0;
				int confidenceSum = 0;
				for (int i = 0; i < text.length; i++) {
					int grade = grade(words.get(i)[0]);
					int confidence = confidence(words.get(i)[0]);
					gradeSum += grade;
					confidenceSum += confidence;
					inputs.append("<input mode=\"speech\" confidence=\"").append(confidence).append(".0").append(grade)
							.append("\">").append(text[i]).append("</input>\r\n");
				}
				body = "<?xml version=\"1.0\"?>\r\n<result>\r\n<interpretation grammar=\".SENTENCE\" confidence=\""
						+ confidenceSum / text.length + ".0" + Math.round((float) gradeSum / text.length) + "\">\r\n"
						+ "<instance>" + options.get(option) + "</instance>\r\n" + inputs + "</interpretation>\r\n</result>\r\n";
			}
			results.add(body.isEmpty() ? cause : body);
			channel.mrcpSend("RECOGNITION-COMPLETE " + requestId + " COMPLETE", "Completion-Cause: " + cause + "\r\n"
					+ (body.isEmpty() ? "\r\n" : "Content-Type: application/nlsml+xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));
		}
	}

	static int firstSpeech(List<Double> frames) {
		for (int i = 0; i < frames.size(); i++) {
			if (frames.get(i) >= SPEECH_DB) {
				return i;
			}
		}
		return -1;
	}

	static int lastSpeech(List<Double> frames) {
		for (int i = frames.size() - 1; i >= 0; i--) {
			if (frames.get(i) >= SPEECH_DB) {
				return i;
			}
		}
		return -1;
	}

	/** The words of the utterance, as {mean level in dB} each: speech runs, joined and dropped by the rule. */
	static List<double[]> words(List<Double> frames) {
		List<double[]> words = new ArrayList<>();
		int start = -1;
		int end = -1;
		for (int i = 0; i <= frames.size(); i++) {
			boolean speech = i < frames.size() && frames.get(i) >= SPEECH_DB;
			if (speech && start >= 0 && i - end - 1 < 100 / FRAME_MS) {
				end = i;
			} else if (speech || i == frames.size()) {
				if (start >= 0 && end - start + 1 >= 60 / FRAME_MS) {
					double sum = 0;
					for (int j = start; j <= end; j++) {
						sum += frames.get(j);
					}
					words.add(new double[] { sum / (end - start + 1) });
				}
				start = end = i;
			}
		}
		return words;
	}

	static int grade(double db) {
		return db >= -14 ? 4 : db >= -20 ? 3 : db >= -26 ? 2 : 1;
	}

	static int confidence(double db) {
		return (int) Math.min(99, Math.round(db - SPEECH_DB));
	}

	// ---------------------------------------------------------------- plumbing

	interface Job {
		void run() throws Exception;
	}

	static void thread(String name, Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the peer went away or the stand-in stopped
			}
		}, "RecognizerStandIn " + name);
		t.setDaemon(true);
		t.start();
	}

	/** A SIP or MRCP message: read up to CRLFCRLF, then Content-Length bytes. */
	static class Message {
		String startLine;
		final Map<String, String> headers = new LinkedHashMap<>();
		String body = "";
		int length;

		String header(String name) {
			String value = headers.get(name);
			return value == null ? "" : value;
		}

		static Message read(InputStream in) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				head.write(c);
				byte[] h = head.toByteArray();
				int n = h.length;
				if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
					break;
				}
			}
			if (c < 0) {
				return null;
			}
			Message m = new Message();
			String[] lines = head.toString(StandardCharsets.US_ASCII).split("\r\n");
			m.startLine = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
			int contentLength = m.headers.containsKey("Content-Length") ? Integer.parseInt(m.header("Content-Length")) : 0;
			byte[] body = in.readNBytes(contentLength);
			m.body = new String(body, StandardCharsets.US_ASCII);
			m.length = head.size() + body.length;
			return m;
		}
	}
}
