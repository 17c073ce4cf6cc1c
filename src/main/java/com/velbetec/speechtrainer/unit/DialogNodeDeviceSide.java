/*
 * Builds one device turn of a branching dialog tree from an XML element: the sentences the device
 * says, its media and the user options that follow. Each UserOption child becomes a
 * DialogNodeUserSide, whose constructor parses its own next device node, so parsing the root
 * recursively builds the whole tree. Sentences come either from a single string id or from a
 * separate listening-dialog file. Media attributes are looked up by a primary name with an
 * alternative name as fallback.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.unit.builders.Builder;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a single device node in a dialog.
 */
public class DialogNodeDeviceSide {
	
	/** The sentences said during the node */
	public final Subtitle[] DeviceSentences;
	
	/** The content that this device side contains */
	public final Media NodeMedia;

	/** The user options possible for this node, ending in their next nodes
	 * of the dialog */
	public final DialogNodeUserSide[] UserOptions;

	public DialogNodeDeviceSide(
            Subtitle[] deviceSentences,
            String unitPath,
            String mediaVideo,
            String mediaAudio,
            String mediaImage,
            String mediaSnapshotStart,
            String mediaSnapshotEnd,
            DialogNodeUserSide[] userOptions)
    {
        DeviceSentences = deviceSentences;
        // Media.createMedia takes the snapshots before image and audio, a different order from
        // this constructor's parameters.
        NodeMedia = Media.createMedia(unitPath, mediaVideo, mediaSnapshotStart, mediaSnapshotEnd, mediaImage, mediaAudio);
        UserOptions = userOptions;
    }

    /**
     * Shares the sentences array and media of the given node and attaches a new set of user
     * options.
     */
    public DialogNodeDeviceSide(DialogNodeDeviceSide node, DialogNodeUserSide[] userOptions)
    {
        DeviceSentences = node.DeviceSentences;
        NodeMedia = node.NodeMedia;
        UserOptions = userOptions;
	}

    public DialogNodeDeviceSide(final Element node, final String unitPath)
    {
        NamedNodeMap attributes = node.getAttributes();
        DeviceSentences = getSubtitles(attributes, unitPath);

        String video = getNullableAttributeValue(attributes, "video", null);
        String audio = getNullableAttributeValue(attributes, "audio", null);
        String image = getNullableAttributeValue(attributes, "image", null);
        // For example, an element carrying only videoStartSnapshot yields that value here, since
        // startSnapshot is absent.
        String snapshotStart = getNullableAttributeValue(attributes, "startSnapshot", "videoStartSnapshot");
        String snapshotEnd = getNullableAttributeValue(attributes, "endSnapshot", "videoEndSnapshot");

        NodeMedia = Media.createMedia(unitPath, video, snapshotStart, snapshotEnd, image, audio);

        final ArrayList<DialogNodeUserSide> userOptions = new ArrayList<DialogNodeUserSide>();
        final NodeList children = node.getChildNodes();
        for (int j = 0; j < children.getLength(); j++)
        {
            final Node childNode = children.item(j);
            onChildNode(unitPath, userOptions, childNode);
        }
        // Options keep the document order of the UserOption elements; an element with none gives
        // an empty array, not null.
        UserOptions = userOptions.toArray(new DialogNodeUserSide[0]);
    }

    /**
     * Text and other non-element children are skipped, as are elements with other names;
     * subclasses can override this to accept more child types.
     */
    protected void onChildNode(final String unitPath, final ArrayList<DialogNodeUserSide> userOptions, final Node childNode) {
        if (!(childNode instanceof Element))
            return;

        if (childNode.getNodeName().equals("UserOption"))
        {
            userOptions.add(new DialogNodeUserSide((Element) childNode, unitPath));
        }
    }

    /**
     * Handles and returns the list of subtitles said in the given node
     * @param attributes Map of XML node attributes
     * @param unitPath The unit's path
     * @return List of subtitles said in the node by the device
     */
    private Subtitle[] getSubtitles(NamedNodeMap attributes, String unitPath) {
        ArrayList<Subtitle> subs = new ArrayList<Subtitle>();
        // sentenceStringId takes precedence over sentenceStringFile; a non-numeric id throws
        // NumberFormatException out of the constructor, and an id of zero or below adds no
        // subtitle.
        if (attributes.getNamedItem("sentenceStringId") != null) {
            int id = Integer.parseInt(attributes.getNamedItem("sentenceStringId").getNodeValue());
            if (id > 0) {
            	// Default is for speaker 1 and offset of 0
            	subs.add(new Subtitle(id, 1, 0));
            } 
        } else if (attributes.getNamedItem("sentenceStringFile") != null) {
			try {
                String filePath = attributes.getNamedItem("sentenceStringFile").getNodeValue();
                // The file's text is parsed as a listening dialog and only its subtitles are kept;
                // a null read adds nothing.
                String data = Builder.readTextFromStorage(unitPath, filePath);
                if (data != null) {
                	ListeningDialog listen = new ListeningDialog(unitPath, data);
                	for (Subtitle s : listen.Subtitles) {
                		subs.add(s);
                	}
                }
            } catch (DOMException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
				e.printStackTrace();
			}
        }
        
        // Read and parse exceptions are only printed, so the node then gets whatever subtitles
        // were collected, possibly none.
        return subs.toArray(new Subtitle[0]);
	}

	@Override
	public String toString() {
		return String.format("DialogNodeDeviceSide with NodeMedia %s", (NodeMedia == null) ? "NULL" : NodeMedia.toString());
	}


    /**
     * Returns the value of name, else of altName when name is absent, else null; the inner call
     * passes a null alternative, so at most two names are tried.
     */
    static String getNullableAttributeValue(final NamedNodeMap attributes, final String name, final String altName) {
        String s = null;
        Node attr = attributes.getNamedItem(name);
        if (attr != null) {
            s = attr.getNodeValue();
        } else if (altName != null) {
            s = getNullableAttributeValue(attributes, altName, null);
        }
        return s;
    }
}
