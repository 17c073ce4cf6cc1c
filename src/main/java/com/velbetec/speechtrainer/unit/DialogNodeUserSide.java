/*
 * Holds one user choice in a dialog tree: the option's node id, the string id of the sentence the
 * user says, its media, and the device node that answers it. Parsing from XML reads the required
 * numeric attributes and media names, then builds the first NextDeviceSideNode child as the
 * following device turn. Device and user nodes thus construct each other recursively down to
 * leaves whose NextDeviceSide is null.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.managers.Media;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DialogNodeUserSide {

	public final int NodeId;
	
	public final int UserSentenceId;
	
	/** The content that this user side contains */
	public final Media NodeMedia;
	
	public final DialogNodeDeviceSide NextDeviceSide;

    public DialogNodeUserSide(final int nodeId,
            final int sentenceStringId,
            final String unitPath,
            final String videoFile,
            final String videoStartSnapshot,
            final String videoEndSnapshot,
            final String imageFile,
            final String audioFile,
            final DialogNodeDeviceSide nextDeviceSide)
    {
        // Arguments are passed in Media.createMedia's order of video, start snapshot, end
        // snapshot, image and audio.
        this(nodeId,
                sentenceStringId,
                Media.createMedia(unitPath, videoFile, videoStartSnapshot, videoEndSnapshot, imageFile, audioFile),
                nextDeviceSide);
    }

    public DialogNodeUserSide(final int nodeId,
            final int sentenceStringId,
            final Media nodeMedia,
            final DialogNodeDeviceSide nextDeviceSide)
    {
        NodeId = nodeId;
        UserSentenceId = sentenceStringId;
        NodeMedia = nodeMedia;
        NextDeviceSide = nextDeviceSide;
    }

    /**
     * Copies the id, sentence id and media reference from an existing option while pointing it at
     * a different next device node.
     */
    public DialogNodeUserSide(final DialogNodeUserSide node, final DialogNodeDeviceSide nextDeviceSide)
    {
        NodeId = node.NodeId;
        UserSentenceId = node.UserSentenceId;
        NodeMedia = node.NodeMedia;
        NextDeviceSide = nextDeviceSide;
    }

    public DialogNodeUserSide(final Element node, final String unitPath)
    {
        // optionNodeId and sentenceStringId must both be present and numeric; a missing attribute
        // throws NullPointerException and a non-numeric one NumberFormatException.
        NodeId = Integer.parseInt((node.getAttributes().getNamedItem("optionNodeId")).getNodeValue());
        UserSentenceId = Integer.parseInt(node.getAttributes().getNamedItem("sentenceStringId").getNodeValue());

        String nativeSpeakerVideo = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "video" , null);
        String nativeSpeakerAudio = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "audio", null);
        String nativeSpeakerImage = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "image", null);
        // Snapshot attributes fall back to the videoStartSnapshot and videoEndSnapshot names.
        String nativeSpeakerVideoStartSnapshot = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "startSnapshot", "videoStartSnapshot");
        String nativeSpeakerVideoEndSnapshot = DialogNodeDeviceSide.getNullableAttributeValue(node.getAttributes(), "endSnapshot", "videoEndSnapshot");

        NodeMedia = Media.createMedia(unitPath, nativeSpeakerVideo, nativeSpeakerVideoStartSnapshot, nativeSpeakerVideoEndSnapshot,
                nativeSpeakerImage, nativeSpeakerAudio);

        final NodeList nodeChildren = node.getChildNodes();
        NextDeviceSide = createChildNode(unitPath, nodeChildren);
    }

    /**
     * Returns the first element child named NextDeviceSideNode, parsed as a device node; any later
     * such children are ignored, and null marks the end of this branch.
     */
    protected DialogNodeDeviceSide createChildNode(final String unitPath, final NodeList nodeChildren) {
        for (int i = 0; i < nodeChildren.getLength(); i++)
        {
            final Node childNode = nodeChildren.item(i);

            if (!(childNode instanceof Element))
                continue;

            if (childNode.getNodeName().equals("NextDeviceSideNode"))
            {
                return new DialogNodeDeviceSide((Element) childNode, unitPath);
            }
        }

        return null;
    }

    @Override
	public String toString() {
		return String.format("DialogNodeUserSide of node ID %d, and string ID %d, and Media %s", NodeId, UserSentenceId, NodeMedia);
	}
}
