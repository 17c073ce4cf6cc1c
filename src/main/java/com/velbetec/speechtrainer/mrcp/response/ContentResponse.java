/*
 * Holds the raw body text of an MRCP response, which subclasses parse.
 */
package com.velbetec.speechtrainer.mrcp.response;

import java.io.IOException;

public class ContentResponse {
	public final String Content;

	public ContentResponse(String content) throws IOException {

		Content = content;

	}
}
