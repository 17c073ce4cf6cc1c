/*
 * Turns listening-dialog XML into an ordered array of subtitles and one media object. A SAX
 * handler collects state while the parser streams through the text. The constructor reads that
 * state only after parse returns, converting the subtitle list to an array and passing the media
 * file names to Media.createMedia.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.managers.Media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The listening dialog data 
 */
public class ListeningDialog {
		
	/** The subtitles we need to display when the dialog is playing */
	public final Subtitle[] Subtitles;
	
	/** The content that this dialog contains */
	public final Media DialogMedia;
	
	public ListeningDialog(Subtitle[] subs, Media dialogMedia) {
		Subtitles = subs;
		DialogMedia = dialogMedia;
	}

    public ListeningDialog(final String unitPath, final String dataXml)
            throws ParserConfigurationException, SAXException, IOException
    {
        final ListenSaxHandler saxHandler = new ListenSaxHandler();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill localName, which the handler matches element
        // names against.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();

        sp.parse(new ByteArrayInputStream(dataXml.getBytes()), saxHandler);

        Subtitles = saxHandler.mSubTitles.toArray(new Subtitle[0]);

        final String video = saxHandler.mVideo;
        final String videoStart = saxHandler.mVideoStartSnapshot;
        final String videoEnd = saxHandler.mVideoEndSnapshot;
        final String image = saxHandler.mImage;
        final String audio = saxHandler.mAudio;

        DialogMedia = Media.createMedia(unitPath, video, videoStart, videoEnd, image, audio);
    }

    /**
     * Accumulates parse results in package-visible fields that the enclosing constructor reads
     * directly.
     */
    private static class ListenSaxHandler extends DefaultHandler
    {
        final ArrayList<Subtitle> mSubTitles = new ArrayList<Subtitle>();

        String mVideo;
        String mVideoStartSnapshot;
        String mVideoEndSnapshot;
        String mImage;
        String mAudio;

        public ListenSaxHandler() {
            super();
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);


            // Each Subtitle element adds one subtitle in document order; a missing or non-numeric
            // speakerIndex, subtitleMilisecondsOffset or subtitleStringId makes parseInt throw and
            // aborts the parse.
            if (localName.equals("Subtitle"))
            {
                final int speakerIndex = Integer.parseInt(attributes.getValue("speakerIndex"));
                final int subtitleMilisecondsOffset = Integer.parseInt(attributes.getValue("subtitleMilisecondsOffset"));
                final int subtitleStringId = Integer.parseInt(attributes.getValue("subtitleStringId"));

                // Subtitle's constructor takes string id, speaker index, then offset, unlike the
                // attribute read order above.
                final Subtitle subTitle = new Subtitle(
                        subtitleStringId,
                        speakerIndex,
                        subtitleMilisecondsOffset);

                mSubTitles.add(subTitle);
            } else if (localName.equals("Listen")) {
                mVideo = attributes.getValue("video");
                // The dialogVideo attribute is used only when video is absent.
                if(mVideo == null) {
                	mVideo = attributes.getValue("dialogVideo");
                }
                mVideoStartSnapshot = attributes.getValue("videoStartSnapshot");
                mVideoEndSnapshot = attributes.getValue("videoEndSnapshot");
                mImage = attributes.getValue("image");
                mAudio = attributes.getValue("audio");
            }
        }
    }
}
