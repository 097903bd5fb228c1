/*
 * Holds a DOM document built with the default parser factory and writes it, indented, through an
 * identity Transformer to a file or a string. Encoding and doctype are stored in fields and
 * applied only at write time. Setters called after the tree is built therefore still take effect.
 * toFile() and toString() both go through write().
 */
package com.eldatia.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML document, with the encoding and doctype that it is written
 * with.
 */
public class XMLObject {

    private Document document;
    private String encoding = "UTF-8";
    private String publicId;
    private String systemId;

    /**
     * Creates a document whose root element is named
     * <code>rootName</code>.
     */
    public XMLObject(String rootName) throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .newDocument();
        // The root element is the document's only child until insertFirstChild() places a node
        // before it.
        document.appendChild(document.createElement(rootName));
    }

    public Document getDocument() {
        return document;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setDoctype(String publicId, String systemId) {
        this.publicId = publicId;
        this.systemId = systemId;
    }

    /**
     * Returns a new comment node of this document, which is not yet
     * placed in it.
     */
    public Node createComment(String text) {
        return document.createComment(text);
    }

    /**
     * Places the node first in the document, before the root element.
     */
    public void insertFirstChild(Node node) {
        // The first child is the root element unless nodes were inserted earlier, in which case
        // the new node goes ahead of them too.
        document.insertBefore(node, document.getFirstChild());
    }

    public void toFile(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            write(new StreamResult(out));
        } catch (TransformerException e) {
            // Callers see a transform failure as an IOException; the finally closes the stream
            // whether or not writing worked.
            throw new IOException(e.getMessage());
        } finally {
            out.close();
        }
    }

    public String toString() {
        StringWriter out = new StringWriter();
        try {
            write(new StreamResult(out));
        } catch (TransformerException e) {
            // toString() cannot throw a checked exception, so a failed transform becomes an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
        return out.toString();
    }

    private void write(Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The doctype is written only when a system id is set; a public id alone is ignored.
        if (systemId != null) {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
        }
        transformer.transform(new DOMSource(document), result);
    }
}
