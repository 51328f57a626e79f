/*
 * Every query method goes through nodesFromQuery. It answers null for an unparsed document, an
 * invalid expression or no matches, never an empty array. The DocumentBuilderFactory keeps its
 * defaults, so parsing is not namespace aware.
 */
package com.altero.pugpig.util;

import com.altero.pugpigbolt.App;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Parses XML once and answers XPath queries on it. Data that does not parse answers every query
 * with null.
 */
public class XMLDOMParser {
    private Node document = null;

    public XMLDOMParser(byte[] xmlData) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
        } catch (Exception e) {
            App.getLog().w("XML parse error: %s", e.getMessage());
        }
    }

    public Node[] nodesFromQuery(String xpath) {
        if (document == null) return null;
        NodeList list;
        try {
            // An expression that yields a number or string instead of nodes throws here, so the
            // result is null.
            list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            return null;
        }
        // Turning an empty result into null lets callers check a single case.
        if (list.getLength() == 0) return null;
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    /**
     * The text of the first match, e.g. the value of "/subscription/@state".
     */
    public String stringFromQuery(String xpath) {
        Node[] nodes = nodesFromQuery(xpath);
        // An attribute match gives its value; an element match gives all its descendant text
        // joined.
        return nodes != null ? nodes[0].getTextContent() : null;
    }

    public ArrayList<String> stringsFromXPath(String xpath) {
        Node[] nodes = nodesFromQuery(xpath);
        if (nodes == null) return null;
        ArrayList<String> strings = new ArrayList<>();
        // Texts follow document order.
        for (Node node : nodes) {
            strings.add(node.getTextContent());
        }
        return strings;
    }

    /**
     * Collects the terms of the matching category elements under their scheme, e.g.
     * &lt;category scheme="s" term="t"/&gt; gives s -> ["t"].
     */
    public Dictionary categoriesFromQuery(String xpath) {
        // Always returns a dictionary, empty when nothing matches.
        Dictionary dictionary = new Dictionary();
        Node[] nodes = nodesFromQuery(xpath);
        if (nodes != null) {
            for (Node node : nodes) {
                // The query must select elements; any other node type fails this cast.
                Element category = (Element) node;
                @SuppressWarnings("unchecked")
                ArrayList<String> terms = (ArrayList<String>) dictionary.objectForKey(category.getAttribute("scheme"));
                if (terms == null) {
                    terms = new ArrayList<>();
                    dictionary.setObject(terms, category.getAttribute("scheme"));
                }
                terms.add(category.getAttribute("term"));
            }
        }
        return dictionary;
    }
}
