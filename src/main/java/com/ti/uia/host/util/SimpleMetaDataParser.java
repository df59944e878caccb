/*
 * Fills an endpoint meta model with byte order and pointer width taken from up to two XML files.
 * setFileName must come before parse. Each file is parsed in full, and every target element at any
 * depth may set either value, so a later element overwrites an earlier one.
 */
package com.ti.uia.host.util;

import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.decoder.TargetType;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an endpoint's RTA and UIA metadata files into its meta model. Each file may hold
 * &lt;target endianess="little|big" ptrSizeInBits="32"/&gt;; the UIA file is read last, so its
 * values win.
 */
public class SimpleMetaDataParser {

    private String rtaFile;
    private String uiaFile;

    public void setFileName(String rtaFile, String uiaFile) {
        this.rtaFile = rtaFile;
        this.uiaFile = uiaFile;
    }

    public void parse(EndpointMetaModel metaModel) {
        parseFile(rtaFile, metaModel);
        parseFile(uiaFile, metaModel);
    }

    private void parseFile(String fileName, EndpointMetaModel metaModel) {
        // A null path skips that file, so either file may be left out and the model keeps the
        // values it already had.
        if (fileName == null) {
            return;
        }
        NodeList targets;
        try {
            targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName))
                    .getElementsByTagName("target");
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse and I/O failures become one unchecked exception whose message names the file,
            // so a caller can report which path failed.
            throw new IllegalArgumentException("Cannot read metadata file " + fileName + ": " + e.getMessage(), e);
        }
        for (int i = 0; i < targets.getLength(); i++) {
            Element target = (Element) targets.item(i);
            if (target.hasAttribute("endianess")) {
                // Upper-casing maps the attribute onto the enum constants, so "little" gives
                // LITTLE. Any other text makes valueOf throw IllegalArgumentException.
                metaModel.setEndianess(TargetType.Endianess.valueOf(target.getAttribute("endianess").toUpperCase()));
            }
            if (target.hasAttribute("ptrSizeInBits")) {
                // The text is read as a decimal int, so "16" gives 16. Non-numeric text throws
                // NumberFormatException.
                metaModel.setPtrSizeInBits(Integer.parseInt(target.getAttribute("ptrSizeInBits")));
            }
        }
    }
}
