/*
 * Parses the branch XML of an interactive dialog into a tree of device and user nodes and keeps
 * its root device node.
 */
package com.velbetec.speechtrainer.unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An interactive dialog from an interactive dialog unit 
 */
public class InteractiveDialog {
		
	/** The tree's root device side node */
	public final DialogNodeDeviceSide RootDeviceSideNode;
	
	public InteractiveDialog(DialogNodeDeviceSide rootNode) {
		RootDeviceSideNode = rootNode;
	}

    public InteractiveDialog(final String branchDataXml, final String unitPath) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // getBytes uses the platform's default charset, so the XML text is encoded that way before
        // parsing.
        Document dom = db.parse(new ByteArrayInputStream(branchDataXml.getBytes()));

        // Takes the first DeviceRootNode element anywhere below the document element; without one,
        // item(0) is null and building the root node throws NullPointerException.
        Element rootNode = (Element) dom.getDocumentElement().getElementsByTagName("DeviceRootNode").item(0);
        RootDeviceSideNode = new DialogNodeDeviceSide(rootNode, unitPath);
    }
}
