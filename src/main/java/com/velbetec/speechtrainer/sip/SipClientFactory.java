package com.velbetec.speechtrainer.sip;

import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;

/**
 * A factory for SIP clients 
 */
public class SipClientFactory {

	/**
	 * Create a SipClient based on the kind of creator asked for 
	 * @return A SipClient that is ready for use
	 * @throws IOException
	 */
	public static SipClient createSipClient() throws IOException {
        // The config's fake mode decides the type. SipClientImpl's constructor already takes a
        // pooled SIP socket, so the IOException can come from here.
        return TrainerApplication.getConfig().getInFakeMode() ? new FakeSipClient() : new SipClientImpl();
    }
}
