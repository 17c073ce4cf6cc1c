package com.velbetec.speechtrainer.mrcp;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.http.StreamReceiver;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.mrcp.response.ContentResponse;
import com.velbetec.speechtrainer.mrcp.response.HeaderResponse;
import com.velbetec.speechtrainer.pools.SocketsPool;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.sip.SipSessionInformation;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * MRCP client over a pooled TCP socket. Recognize requests are serialized by mAccessMonitor, and
 * audio goes out over the given RTP socket.
 */
public class MrcpClient implements NetworkedRecognizer {

	public static final int MRCP_VERSION = 5;
	private static final String TAG = "SP_ST MrcpClient";
	private volatile int mCurrentMrcpSessionId;
	private final Object mWriteMonitor = new Object();

	//Fields
	private final SocketsPool.PoolableSocket mMrcpSocket;
	private final RtpSocket mRtpSocket;
	private final TCPMessages mMessagesBuilder;
	private final SipSessionInformation mSessionInfo;
	private final Object mAccessMonitor = new Object();

	private boolean mClientAlive;

	private MrcpClientEventsListner mListener = null;

	private long mLastMrcpRequestTime;

	/**
	 * Constructor.
	 * 
	 * @param sessionInformation Information about the sip session, returned in
	 *        the sip response.
	 * @param rtp Socket
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public MrcpClient(SipSessionInformation sessionInformation, RtpSocket rtp)
			throws UnknownHostException, IOException {

		this.mSessionInfo = sessionInformation;

		//Creating a socket
		mMrcpSocket = SocketsPool.createSocket(mSessionInfo.getMrcpServerIp(), mSessionInfo.getMrcpServerPort());
		SpLog.i(TAG, "Created MRCP socket for "+mSessionInfo.getMrcpServerIp()+":"+mSessionInfo.getMrcpServerPort());

		//create a TCPMessages object to help build the MRCP messages.
		mMessagesBuilder = new TCPMessages(mSessionInfo);
		
		//Given RTP for streaming audio.
		mRtpSocket = rtp;

		mClientAlive = true;

		// Construction counts as activity, so a new client is not idle for the first three
		// minutes.
		mLastMrcpRequestTime = System.currentTimeMillis();
	}

	@Override
	public void setMrcpClientEventsListner(MrcpClientEventsListner listener){
		mListener = listener;
	}

	/**
	 * Communicates with the MRCP Server, to send the recognize request and wait for response.
	 */
	@Override
	public RecognizeOptionResponse recognizeRequest(RecognizeOption[] options) throws IOException {

		// close takes the same monitor, so it blocks until any running recognize returns.
		synchronized (mAccessMonitor) {

			RecognizeOptionResponse result;

			// While the socket maintenance routine will not be able to perform any required maintenance on this client
			// once this method will be called, it will hold the access to the socket (which we might needed, for recognize).
			// Therefore after this point, before acquiring the socket, we have to make sure
			// the socket is ok.
			if (!mClientAlive) {
				SpLog.w(TAG, "Got request for recognize but the socket is dead! I'll return null.");
				result = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
			} else {

				// Updating timestamp of this operation
				mLastMrcpRequestTime = System.currentTimeMillis();

				SpLog.d(TAG, "Requesting MRCP RECOGNIZE for:");
				for (RecognizeOption option : options)
					SpLog.d(TAG, String.format("'%s': '%s'", option.getSentenceId(), option.getSentenceForRecognize()));

				// Generating a session id for this message
				mCurrentMrcpSessionId = TrainerApplication.getApplicationRandomizer().nextInt(Short.MAX_VALUE) + 1;

				boolean gotInProgress = false;
				boolean gotStartOfInput = false;

				try {
					// notifyRecognizeRequestEnd fires only on the first parsed response.
					// notifyRecognizeRequestTimingDone fires after every read attempt, including
					// ones that throw.
					TrainerApplication.getNaa().notifyRecognizeRequestStart();

					// Marking the situation to know, if this is the recognize's first response to us
					boolean recognizeReceivedResponse = false;

					// Sending a recognize request
					synchronized (mWriteMonitor) {
						mMrcpSocket.getOutputStream().write(mMessagesBuilder.createMsg_03_MRCP_RECOGNIZE(options, mCurrentMrcpSessionId));
					}

					while (mClientAlive) {

						Response response = null;

						try {
							// Blocks until a full header arrives, plus content when Content-Length
							// is above 0. A read timeout surfaces as SocketTimeoutException.
							response = receiveValidResponseFromMrcpChannel(new HeaderResponseFactory() {
								@Override
								public HeaderResponse createHeader(String rawHeader) throws IOException {
									return new HeaderResponse(rawHeader);
								}
							}, new ContentResponseFactory() {
								@Override
								public ContentResponse createContent(String rawContent) throws IOException {
									return new ContentRecognizeResponse(rawContent);
								}
							});

							// If this is the first successful response...
							if (!recognizeReceivedResponse) {
								// Notifying NAA of this
								TrainerApplication.getNaa().notifyRecognizeRequestEnd();
							}

							// Marking
							recognizeReceivedResponse = true;
						}
						catch (SocketTimeoutException ste) {
							// A timeout after we already know the recognizer is working means it did not
							// understand the user.
							if (gotInProgress || gotStartOfInput){
								SpLog.i(TAG, "No response from the server about recognizing, although we know it is working.. Lets assume the server did not understand the user.");

								// Signaling 'stop' - who knows... Maybe will make it first. Anyways - it is a best-effort anyway and
								// and will be handled correctly if it won't.
								stopRecognize();

								// The outer finally runs after stopRecognize, so STOP is sent with
								// the current id before it is reset to -1.
								return new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
							}
							else
								// Otherwise... we just re-throw the exception - handled by the socket keep alive system.
								throw ste;
						}
						finally {
							TrainerApplication.getNaa().notifyRecognizeRequestTimingDone();
						}

						if (null == response) {

							// This is a response error.
							SpLog.d(TAG, "Got no response from MRCP server.");

							return new FailedRecognizeOptionResponse(CompletionCause.MrcpClientError);
						}

						// Validating MRCP session id.
						if (response.Header.RequestId != mCurrentMrcpSessionId){
							SpLog.w(TAG, "Got MRCP response for request " + response.Header.RequestId + " while my request id is " + mCurrentMrcpSessionId +". disregarding (previous session?)");
							continue;
						}

						SpLog.d(TAG, "Got MRCP " + response.Header.RequestState + " state");
						if (response.Header.RequestState.equalsIgnoreCase("IN-PROGRESS")) {

							SpLog.d(TAG, "Got MRCP IN-PROGRESS state. Will continue to wait");

							// If we got a start of input but we didn't see that yet...
							if (response.Header.EventType.equals("START-OF-INPUT")){
								// Requires a listener to be set before recognizing. Start-of-input
								// is reported only once per request.
								if (!gotStartOfInput){
									// Notifying
									mListener.onMrcpRecognizeStartOfInput();
								}

								gotStartOfInput = true;
							}
							else {

								SpLog.d(TAG, "Got " + response.Header.RequestState + " response from MRCP server.");

								// Any other IN-PROGRESS event asks for audio streaming, once per
								// request.
								if (!gotInProgress)
									mListener.onMrcpAudioStreamingRequired(mRtpSocket);

								gotInProgress = true;
							}
						}
						else if(response.Header.RequestState.equalsIgnoreCase("COMPLETE")) {

							if (TrainerApplication.getConfig().DEBUG())
								SpLog.d(TAG, "Got MRCP COMPLETE state with completion code " +
										response.Header.CompletionCauseCode + " " + response.Header.CompletionCauseText);
							// Getting the completion code.
							switch(response.Header.CompletionCauseCode) {
								case -1:
									SpLog.w(TAG, "Got no completion cause code from the server. Is it stopped?");
									result = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
									break;
								case 0: // SUCCESS
									// Checking if there is recognition result.
									if(response.Content != null) {

										ContentRecognizeResponse r = (ContentRecognizeResponse)response.Content;

										SpLog.i(TAG, "Got COMPLETE response from server, with sentence: \'"
												+ r.RecognizedSentence + "\' and score:" + Integer.toString(r.SpGrade));

										int sentenceId = -1;

										// The sentence is matched case-insensitively against each
										// option's recognize sentence. With no match the id stays
										// -1, and the result becomes MrcpCantRecognize.
										RecognizeOption correspondingOptionToRecognizeResult = getOptionBySentence(options, r.RecognizedSentence);
										if (correspondingOptionToRecognizeResult != null) {
											sentenceId = correspondingOptionToRecognizeResult.getSentenceIndex();
										}

										if (sentenceId >= 0) {

											ContentRecognizeResponse.WordGrade[] recognitionGrades =
													generateWordsGrades(correspondingOptionToRecognizeResult, r.WordGrades);

											result = new SuccessRecognizeOptionResponse(r.RecognizedSentence, sentenceId, r.SpGrade, recognitionGrades);
										}
										else {

											SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got response with sentences data! Header: " +
													response.Header +
													" Content: " +
													response.Content);

											result = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
										}
									}
									else{

										SpLog.w(TAG, "(SHOULD NOT GET HERE!) Got response with no content! Header:" + response.Header);

										result = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
									}
									break;
								case 1: // NO-MATCH
								case 3: // NO-RECOGNITION
									SpLog.i(TAG, "Got NO-RECOGNITION from MRCP.");
									result = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
									break;
								case 2: // NO-INPUT-TIMEOUT
									SpLog.i(TAG, "Got NO-INPUT-TIMEOUT from MRCP.");
									result = new FailedRecognizeOptionResponse(CompletionCause.MrcpNoInputTimeout);
									break;
								case 6: // ERROR
									SpLog.w(TAG,
											"(SHOULD NOT GET HERE!) Got MRCP COMPLETE state with completion code " +
													response.Header.CompletionCauseCode + " " +
													response.Header.CompletionCauseText
									);

									result = new FailedRecognizeOptionResponse(CompletionCause.MrcpServerError);
									break;
								default: // Any other completion cause code
									SpLog.w(TAG,
											"(SHOULD NOT GET HERE!) Got MRCP COMPLETE state with completion code " +
													response.Header.CompletionCauseCode + " " +
													response.Header.CompletionCauseText
									);

									result = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
									break;
							}
							return result;
						}
					}

					// Serious mismatch.
					SpLog.d(TAG, "Got out of response waiting loop.");
					// Reached only when mClientAlive is false at the loop check.
					if (!mClientAlive)
						result = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
					else
						result = new FailedRecognizeOptionResponse(CompletionCause.MrcpUnknownError);
				}
				finally {
					// With -1 stored, stopRecognize sends nothing once no request is live.
					mCurrentMrcpSessionId = -1;
				}
			}

			return result;

		}
	}

	/**
	 * Spreads each server word's score and confidence over its characters, then walks the original
	 * sentence's words with one shared character cursor. Each word gets the integer average of its
	 * matched characters; words with no match are left out. Returns null if either input is null.
	 * Example: server "helloworld" scored 4 against "Hello world" gives Hello=4 and world=4.
	 */
	private ContentRecognizeResponse.WordGrade[] generateWordsGrades(RecognizeOption recognizeOption, ContentRecognizeResponse.WordGrade[] wordGradesFromServer){

		ContentRecognizeResponse.WordGrade[] result = null;

		if (recognizeOption != null && wordGradesFromServer != null) {

			ArrayList<ContentRecognizeResponse.WordGrade> words = new ArrayList<>();

			ArrayList<Character> characters = new ArrayList<>();
			ArrayList<Integer> characterGrades = new ArrayList<>();
			ArrayList<Integer> characterConfidences = new ArrayList<>();

			for (ContentRecognizeResponse.WordGrade wordPart : wordGradesFromServer) {
				String word = wordPart.Word;

				for (int i = 0; i < word.length(); i++) {
					characters.add(word.charAt(i));
					characterGrades.add(wordPart.Score);
					characterConfidences.add(wordPart.Confidence);
				}
			}

			int evaluatedCharactersIndex = 0;
			int evaluatedWordsIndex = 0;
			String[] evaluatedWords = recognizeOption.getOriginalSentence().split(" ");
			for (; evaluatedWordsIndex < evaluatedWords.length; evaluatedWordsIndex++) {
				int occurrences = 0;
				int score = 0;
				int confidence = 0;

				String w = evaluatedWords[evaluatedWordsIndex];
				// A sentence character that does not match the cursor is skipped without advancing
				// it, e.g. the comma in "Hi, there". Only sentence letters are lowercased; server
				// letters are compared as received. Once server characters run out, the remaining
				// words get no grade.
				for (int i = 0; i < w.length() && evaluatedCharactersIndex < characters.size(); i++) {

					char encounteredCharacter = Character.toLowerCase(w.charAt(i));
					char correspondingEvaluatedCharacter = characters.get(evaluatedCharactersIndex);

					if (correspondingEvaluatedCharacter == encounteredCharacter) {
						occurrences++;
						score += characterGrades.get(evaluatedCharactersIndex);
						confidence += characterConfidences.get(evaluatedCharactersIndex);

						evaluatedCharactersIndex++;
					}
				}

				if (occurrences > 0) {
					// Integer division truncates: scores 4, 4, 3 give 11 / 3 = 3.
					score /= occurrences;
					confidence /= occurrences;

					words.add(new ContentRecognizeResponse.WordGrade(w, score, confidence) );
				}

				// NOTICE: The evaluatedCharactersIndex is matched per letter across all words, so words
				// merged or split by the recognizer, or missing letters, are still handled
			}

			result = words.toArray(new ContentRecognizeResponse.WordGrade[0]);
		}

		return result;
	}

	/**
	 * Returns the first option that matches case-insensitively, or null if none does.
	 */
	private RecognizeOption getOptionBySentence(RecognizeOption[] options, String sentence){

		RecognizeOption result = null;

		for (RecognizeOption recognizeOption : options) {
			if (recognizeOption.getSentenceForRecognize().equalsIgnoreCase(sentence)) {
				result = recognizeOption;
				break;
			}
		}

		return result;
	}

	/**
	 * Receiving a response from the active session with the MRCP
	 * server.
	 * 
	 * @return Response object, including HeaderResponse object and maybe
	 *         ContentResponse object.
	 * @throws IOException 
	 */
	private Response receiveValidResponseFromMrcpChannel(HeaderResponseFactory headerResponseFactory, ContentResponseFactory contentResponseFactory) throws IOException {

		String header = StreamReceiver.getResponseHeaderFromSocket(mMrcpSocket);

		SpLog.d(TAG, "MRCP Header:\n"+header);

		HeaderResponse hResponse = headerResponseFactory.createHeader(header);

		//Create content in case Content-Length > 0.
		ContentResponse contentResponse = null;

		// Content stays null when Content-Length is 0 or missing.
		if(hResponse.ContentLength > 0) {

			String contentStr = StreamReceiver.getResponseContentFromSocket(mMrcpSocket, hResponse.ContentLength);

			SpLog.d(TAG, "MRCP Content:\n" + contentStr);

			contentResponse = contentResponseFactory.createContent(contentStr);
		}

		SpLog.d(TAG, "Got valid MRCP response. RequestState: " + hResponse.RequestState + " response: " + Integer.toString(hResponse.Response));

		return new Response(hResponse, contentResponse);
	}

	/**
	 * Sending a stop message to the MRCP server, if there is a live MRCP session.
	 */
	@Override
	public void stopRecognize() {

		// Does not take mAccessMonitor, so it can be called from another thread while recognizeRequest holds
		// the monitor. It sends only while a request id is live.
		int sessionId = mCurrentMrcpSessionId;
		if (sessionId > 0) {

			SpLog.i(TAG, "Requesting STOP from MRCP server, on session id: " + sessionId);
			try {
				synchronized (mWriteMonitor) {
					mMrcpSocket.getOutputStream().write(mMessagesBuilder.createMsg_04_MRCP_STOP(sessionId));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else
			SpLog.d(TAG, "Will not request STOP from MRCP server, since there is not live MRCP session at the moment.");
	}

	@Override
	public void close() {
		synchronized (mAccessMonitor){
			// Marking the client dead first makes later recognize calls return MrcpClientDead
			// without touching the socket.
			mClientAlive = false;

			// Release the socket before closing it: this will give it a chance of complete de-facto de-init
			// so it can be re-used in the pool as soon as possible (and override the 'close' operation
			// if the system really wants to, of course.
			mMrcpSocket.release();

			try {
				mMrcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void performKeepAlive() throws IOException {
		// Only checks the connection state; nothing is sent to the server.
		if (!mMrcpSocket.isConnected())
			throw new IOException("Mrcp client is disconnected!");
	}

	@Override
	public boolean isIdleEnough(){

		// We're testing for three minutes of no-request.
		// After that, who knows...
		long timeSinceLastRequest = System.currentTimeMillis() - mLastMrcpRequestTime;
		// Three minutes is 180000 ms since the last recognize request or construction.
		return timeSinceLastRequest > 1000 * 60 * 3;
	}

	public interface MrcpClientEventsListner {

		void onMrcpAudioStreamingRequired(RtpSocket rtpSocket);

		void onMrcpRecognizeStartOfInput();
	}

	private interface HeaderResponseFactory {
		HeaderResponse createHeader(String rawHeader) throws IOException;
	}

	private interface ContentResponseFactory {
		ContentResponse createContent(String rawContent) throws IOException;
	}

	/**
	 * Parsed header plus optional content; Content is null when no body was read.
	 */
	private static class Response {		
		public final HeaderResponse Header;
		public final ContentResponse Content;

		public Response(HeaderResponse header, ContentResponse content) {		
			this.Header = header;
			this.Content = content;
		}
	}
}
