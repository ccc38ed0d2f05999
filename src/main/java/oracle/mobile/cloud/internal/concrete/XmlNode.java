package oracle.mobile.cloud.internal.concrete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wrapper that represents one node in an xml document
 */
public class XmlNode {
    /**
     * Create node xml node wrapper
     * @param node the DOM node to wrap
     */
    public XmlNode(Node node) {
        this.node = node;
    }
    
    /**
     * Gets the name of this node
     * @return the node name
     */
    public String getTag() {
        return node.getNodeName();
    }
    
    public String getAttributeValue(String tag) {
        // getAttributes is null for non-element DOM nodes, so this must only be called on
        // elements; returns null if the attribute is absent.
        Node nodeAttr = node.getAttributes().getNamedItem(tag);
        
        return nodeAttr==null?null:nodeAttr.getTextContent();
    }
    
    public String getText() {
        return node.getTextContent();
    }

    /**
     * Returns the non-empty text of the element children, keyed by node name
     * @return map of child node name to text content
     */
    public Map getMap() {
        NodeList children = node.getChildNodes();
        HashMap map = new HashMap<String, String>();
        
        for (int cIndex = 0; cIndex < children.getLength(); cIndex++) {
            Node cNode = children.item(cIndex);
            String text = cNode.getTextContent();
            // getTextContent includes all descendant text; duplicate child names keep the last
            // value.
            if (text!=null && text.length()>0 && cNode.getNodeType()==Node.ELEMENT_NODE) {
                map.put(cNode.getNodeName(), cNode.getTextContent());
            }
        }
        return map;
    }
    
    /**
     * Returns the list of child nodes we have
     * @return the node's children as a list (of @see XmlNode)
     */
    public List getChildren() {
        NodeList children = node.getChildNodes();
        List newList = new ArrayList<XmlNode>();
        
        for (int cIndex = 0; cIndex < children.getLength(); cIndex++) {
            Node cNode = children.item(cIndex);

            // Text, comment and other non-element children are skipped.
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                newList.add(new XmlNode(cNode));
            }
        }
        
        return newList;
    }

    /**
     * Returns a specific child node by its tag name
     * @param tag the tag of the node to return
     * @return the node if it's found or null if it doesn't
     */
    public XmlNode getChild(String tag) {
        NodeList children = node.getChildNodes();
        XmlNode rNode = null;
        
        for (int cIndex = 0; cIndex < children.getLength(); cIndex++) {
            Node cNode = children.item(cIndex);
            String nodeTag = cNode.getNodeName();

            // Matching ignores case and returns the first match only; non-element children are
            // compared by their DOM names, such as "#text".
            if (nodeTag.equalsIgnoreCase(tag)) {
                rNode = new XmlNode(cNode);
                break;
            }
        }
        
        return rNode;
    }

    /**
     * Returns child nodes that match the tag specified
     * @param tag the tag of the nodes to return
     * @return the list of nodes that match the tag
     */
    public List getChildren(String tag) {
        NodeList children = node.getChildNodes();
        List newList = new ArrayList<XmlNode>();
        
        for (int cIndex = 0; cIndex < children.getLength(); cIndex++) {
            Node cNode = children.item(cIndex);
            String nodeTag = cNode.getNodeName();

            // Unlike getChildren(), no node type filter is applied; matching ignores case.
            if (nodeTag.equalsIgnoreCase(tag)) {
                newList.add(new XmlNode(cNode));
            }
        }
        
        return newList;
    }

    private Node node;
}
