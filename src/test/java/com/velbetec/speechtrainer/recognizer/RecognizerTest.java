/*
 * Drives the app's SIP, MRCP and RTP clients against the shared RecognizerStandIn server that
 * SpeakingHost starts and resets, after signing a user in. Every socket, worker thread or extra
 * server a test opens is registered in mOpen so tearDown closes it before SpeakingHost.release.
 * Requests are checked by slicing the server's received list from its size just before the step,
 * so traffic from earlier tests on the same server is ignored. Audio reaches the server through
 * the app's own EncodingWorker and RtpAudioSendingWorker chain built by send, while NLSML parsing
 * and the grade-to-bar mapping are checked directly.
 */
package com.velbetec.speechtrainer.recognizer;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.buffer.ShortsBuffer;
import com.velbetec.speechtrainer.mrcp.CompletionCause;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.SuccessRecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.rtp.RtpSocketImpl;
import com.velbetec.speechtrainer.sip.SipClient;
import com.velbetec.speechtrainer.sip.SipClientFactory;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.workers.EncodingWorker;
import com.velbetec.speechtrainer.workers.ProducerWorkerBase;
import com.velbetec.speechtrainer.workers.RtpAudioSendingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.RecognizerStandIn;

/**
 * The protocol the app speaks to the recognition server (SIP, MRCP, RTP), driven through its own
 * clients from just behind the licence check, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
	/**
	 * Closed in insertion order by tearDown; besides clients it holds lambdas that stop worker
	 * chains and extra servers.
	 */
	private final List<AutoCloseable> mOpen = new ArrayList<>();

	@Before
	public void setUp() {
		SpeakingHost.signIn();
	}

	@After
	public void tearDown() throws Exception {
		// A close that throws ends the loop, so later entries and SpeakingHost.release are skipped
		// for that test.
		for (AutoCloseable c : mOpen) {
			c.close();
		}
		SpeakingHost.release();
	}

	/** The requests the server received from the given one on, those in flight given 200 ms to arrive. */
	private List<String> requestsAfter(RecognizerStandIn server, int from) {
		// The condition never holds, so this always waits the full 200 ms while idling the main
		// looper; the copy keeps later arrivals out of the result.
		SpeakingHost.idleUntil(() -> false, 200);
		return new ArrayList<>(server.received.subList(from, server.received.size()));
	}

	@Test
	public void sipClientFollowsOkRedirectAndRefusalAnswers() throws Exception {
		RecognizerStandIn server = SpeakingHost.recognizer();
		// Both marks taken before the calls, so only this scenario's requests and branches are
		// compared.
		int from = server.received.size();
		int sent = server.branches.size();
		SipClient sip = SipClientFactory.createSipClient();
		NetworkedRecognizer mrcp = sip.createMrcpChannel();
		assertTrue(mrcp instanceof MrcpClient);
		sip.performKeepAlive();
		mrcp.close();
		sip.close();
		assertEquals(Arrays.asList("INVITE", "ACK", "OPTIONS", "BYE"), requestsAfter(server, from));
		assertEquals(0, server.openChannels());
		// Each transaction has its own branch, and the ACK carries its INVITE's
		List<String> branches = new ArrayList<>(server.branches.subList(sent, sent + 4));
		// Of the four branches (INVITE, ACK, OPTIONS, BYE) the first two match, leaving three
		// distinct values.
		assertEquals(branches.get(0), branches.get(1));
		assertEquals(3, new HashSet<>(branches).size());

		// Port 0 lets the OS pick a free port for the redirect target, which is then read back
		// with port().
		RecognizerStandIn other = new RecognizerStandIn(0).start();
		mOpen.add(other::stop);
		server.redirectTo = "127.0.0.1:" + other.port();
		from = server.received.size();
		sip = SipClientFactory.createSipClient();
		mrcp = sip.createMrcpChannel();
		// The first server only sees the INVITE it redirected and its ACK; the channel itself is
		// held open on the second server.
		assertEquals(Arrays.asList("INVITE", "ACK"), requestsAfter(server, from));
		assertEquals(Arrays.asList("INVITE", "ACK"), requestsAfter(other, 0));
		assertEquals(1, other.openChannels());
		mrcp.close();
		sip.close();

		server.redirectTo = null;
		// With capacity 0 the server refuses; the client still ACKs, and the refusal surfaces as
		// SecurityException.
		server.capacity = 0;
		from = server.received.size();
		SipClient refused = SipClientFactory.createSipClient();
		assertThrows(SecurityException.class, refused::createMrcpChannel);
		assertEquals(Arrays.asList("INVITE", "ACK"), requestsAfter(server, from));

		// A recognizer that keeps redirecting to itself: the tenth redirect ends the invite
		server.redirectTo = "127.0.0.1:" + server.port();
		from = server.received.size();
		SipClient looping = SipClientFactory.createSipClient();
		// Redirecting to its own address makes the client re-INVITE the same server, so all ten
		// INVITEs land in one list.
		assertThrows(SocketException.class, looping::createMrcpChannel);
		assertEquals(10, Collections.frequency(requestsAfter(server, from), "INVITE"));
	}

	/** The app's encoder and RTP sender, fed with the samples as one buffer of recorded audio. */
	private RtpAudioSendingWorker send(short[] pcm, RtpSocket rtp) {
		// Hands the whole array over once, then returns null on each later call after a 20 ms
		// pause, so the worker thread does not poll without a break.
		ProducerWorkerBase<ShortsBuffer> audio = new ProducerWorkerBase<ShortsBuffer>() {
			private boolean mGiven;

			@Override
			protected ShortsBuffer produceItem() {
				if (mGiven) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that sleep cleared, so the worker's stop can
						// still see it.
						Thread.currentThread().interrupt();
					}
					return null;
				}
				mGiven = true;
				ShortsBuffer buffer = ShortsBuffer.allocate(pcm.length);
				// Copies into the buffer's backing array at its own offset, then marks that many
				// samples as used.
				System.arraycopy(pcm, 0, buffer.getArray(), buffer.getArrayOffset(), pcm.length);
				buffer.setArrayUsedLength(pcm.length);
				return buffer;
			}

			protected void onThreadStart() { }
			protected void onThreadEnd() { }
			protected String getThreadName() { return "Speech"; }
		};
		EncodingWorker encoder = new EncodingWorker(audio);
		RtpAudioSendingWorker sender = new RtpAudioSendingWorker(encoder, rtp);
		// Started producer first so the encoder and sender have a source; mOpen stops all three in
		// the same order.
		audio.start();
		encoder.start();
		sender.start();
		mOpen.add(() -> {
			audio.stop();
			encoder.stop();
			sender.stop();
		});
		return sender;
	}

	private static short[] withSilence(short[] speech, int ms) {
		// Arrays.copyOf pads with zeros: 700 ms at RATE 16000 adds 16000 * 700 / 1000 = 11200
		// silent samples.
		return Arrays.copyOf(speech, speech.length + SpeakingHost.RATE * ms / 1000);
	}

	@Test
	public void recognitionResultsFollowTheCompletionCause() throws Exception {
		SipClient sip = SipClientFactory.createSipClient();
		NetworkedRecognizer mrcp = sip.createMrcpChannel();
		mOpen.add(sip::close);
		mOpen.add(mrcp::close);
		// Held in an array so the listener can read the speech the test swaps between requests;
		// null means nothing is streamed.
		short[][] speech = { withSilence(words(-8, -32), 700) };
		mrcp.setMrcpClientEventsListner(new MrcpClient.MrcpClientEventsListner() {
			public void onMrcpAudioStreamingRequired(RtpSocket rtpSocket) {
				if (speech[0] != null) {
					send(speech[0], rtpSocket);
				}
			}

			public void onMrcpRecognizeStartOfInput() { }
		});
		RecognizeOption[] options = { new RecognizeOption("I am fine, thanks.", 0), new RecognizeOption("Not good.", 1) };

		// Words at -8 and -32 dBFS make the server pick option index 1 with sentence score 3 and
		// word grades 4 and 1.
		SuccessRecognizeOptionResponse success = (SuccessRecognizeOptionResponse) mrcp.recognizeRequest(options);
		assertEquals(1, success.getSentenceIndex());
		assertEquals(3, success.getSentenceScore());
		StringBuilder grades = new StringBuilder();
		for (ContentRecognizeResponse.WordGrade grade : success.getWordsScores()) {
			grades.append(grade.Word).append('=').append(grade.SpGrade).append(' ');
		}
		assertEquals("Not=4 good.=1 ", grades.toString());

		speech[0] = withSilence(words(-8, -8, -8), 700);
		// Three equal words match neither option and end in MrcpCantRecognize.
		assertEquals(CompletionCause.MrcpCantRecognize, mrcp.recognizeRequest(options).getCompletionCause());
		speech[0] = null;
		// No audio sent, so the request ends with the no-input timeout.
		RecognizeOptionResponse silence = mrcp.recognizeRequest(options);
		assertEquals(CompletionCause.MrcpNoInputTimeout, silence.getCompletionCause());
	}

	@Test
	public void nlsmlGivesSentenceGradeAndWordGrades() throws IOException {
		// Confidences map to grades here as 87.03 to 3, 90.04 to 4 and 71.02 to 2, and word
		// Confidence drops the fraction (90, 71).
		ContentRecognizeResponse result = new ContentRecognizeResponse("<result><interpretation grammar=\".SENTENCE\" confidence=\"87.03\">"
				+ "<instance>hi there</instance><input mode=\"speech\" confidence=\"90.04\">hi</input>"
				+ "<input mode=\"speech\" confidence=\"71.02\">there</input></interpretation></result>");
		assertEquals("hi there", result.RecognizedSentence);
		assertEquals(3, result.SpGrade);
		assertEquals("hi", result.WordGrades[0].Word);
		assertEquals(4, result.WordGrades[0].SpGrade);
		assertEquals(90, result.WordGrades[0].Confidence);
		assertEquals("there", result.WordGrades[1].Word);
		assertEquals(2, result.WordGrades[1].SpGrade);
		assertEquals(71, result.WordGrades[1].Confidence);
	}

	@Test
	public void rtpPacketsCarryLengthPrefixedFramesWithRunningTimestamps() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		mOpen.add(server::close);
		// A missing packet makes receive fail after 5 s instead of blocking the test.
		server.setSoTimeout(5000);
		send(words(-8, -8, -8), new RtpSocketImpl("127.0.0.1", server.getLocalPort(), 0));
		long lastTimestamp = -1;
		int lastFrames = 0;
		for (int sequence = 1; sequence <= 6; sequence++) {
			byte[] buffer = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			server.receive(packet);
			assertTrue(packet.getLength() <= 420);
			// 0x80 is RTP version 2 with no padding, extension or CSRC entries.
			assertEquals(0x80, buffer[0] & 0xff);
			// Marker bit set only on the first packet; payload type 102 in every packet.
			assertEquals((sequence == 1 ? 0x80 : 0) | 102, buffer[1] & 0xff);
			assertEquals(sequence, ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
			// Bytes 4 to 7 form a big-endian timestamp; 0xffL keeps the top byte from
			// sign-extending.
			long timestamp = ((buffer[4] & 0xffL) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
			int frames = 0;
			// The payload starts after the 12-byte fixed RTP header.
			int at = 12;
			while (at < packet.getLength()) {
				// Each frame is one length byte followed by that many bytes; the walk must end
				// exactly at the packet length.
				at += 1 + (buffer[at] & 0xff);
				frames++;
			}
			assertEquals(packet.getLength(), at);
			if (lastTimestamp >= 0) {
				// The timestamp advances 320 per frame of the previous packet, e.g. 3 frames give
				// a step of 960.
				assertEquals(320 * lastFrames, timestamp - lastTimestamp);
			}
			lastTimestamp = timestamp;
			lastFrames = frames;
		}
	}

	@Test
	public void gradesFillTheScoreBar() {
		int[] levels = new int[6];
		for (int grade = 0; grade <= 5; grade++) {
			levels[grade] = ScoreUtilities.convertAsrGradesToGuiBarRanges(grade);
		}
		// Grades 0 to 5 map to bar levels 0, 3, 5, 10, 12 and 12, so grades 4 and 5 both fill the
		// bar.
		assertEquals("[0, 3, 5, 10, 12, 12]", Arrays.toString(levels));
		assertEquals(com.velbetec.speechtrainer.R.drawable.sentence_grade_bar_10, ScoreUtilities.getGradeBarResId(10, true));
		assertEquals(com.velbetec.speechtrainer.R.drawable.sentence_grade_bar_10_blacken, ScoreUtilities.getGradeBarResId(10, false));
		// A level of -1 selects the empty bar, and the boolean picks the plain or blackened
		// drawable for a level.
		assertEquals(com.velbetec.speechtrainer.R.drawable.sentence_bar_empty, ScoreUtilities.getGradeBarResId(-1, true));
	}
}
