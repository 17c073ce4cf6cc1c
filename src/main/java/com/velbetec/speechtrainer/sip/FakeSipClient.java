/*
 * Simulates a SIP client with no network traffic: each operation just sleeps for a random delay
 * from the application randomizer, and channel creation then returns a presentation recognizer
 * over a fake RTP socket on the local host, port 5060.
 */
package com.velbetec.speechtrainer.sip;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.mrcp.PresentationMrcpClient;
import com.velbetec.speechtrainer.rtp.FakeRtpSocket;

import java.io.IOException;
import java.net.InetAddress;

public class FakeSipClient implements SipClient {
	@SuppressWarnings("boxing")
	@Override
	public void performKeepAlive() throws IOException {
		// Delay is 100 to 199 ms, since nextInt(100) yields 0 to 99.
		int checkTime = 100 + TrainerApplication.getApplicationRandomizer().nextInt(100);
		try {
			Thread.sleep(checkTime);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, then returns normally instead of failing.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public NetworkedRecognizer createMrcpChannel() throws IOException, SecurityException {
		// Setup delay is 150 to 1649 ms; a draw of 1000 gives 1150 ms.
		int setupTime = 150 + TrainerApplication.getApplicationRandomizer().nextInt(1500);
		try {
			Thread.sleep(setupTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		
		// A failed local host lookup throws UnknownHostException, an IOException, so it surfaces
		// as the declared exception.
		return new PresentationMrcpClient(new FakeRtpSocket(InetAddress.getLocalHost(), 5060));
	}
	
	@SuppressWarnings("boxing")
	@Override
	public void close() {
		// Shutdown delay is 50 to 149 ms.
		int turndownTime = 50 + TrainerApplication.getApplicationRandomizer().nextInt(100);
		try {
			Thread.sleep(turndownTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}
}
