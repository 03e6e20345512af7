package org.cyberix.radius.nbi.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the RADIUS attribute files. A file holds groups of attributes:
 * <pre>
 * &lt;groups&gt;
 *   &lt;group name="radius-attributes"&gt;
 *     &lt;attribute name="Session-Timeout" table="radreply" index="27" type="integer"
 *                write="true" operators=":= =" regex="^\d+$" help="seconds"/&gt;
 *   &lt;/group&gt;
 * &lt;/groups&gt;
 * </pre>
 * table is radcheck, radreply, radcommon or radstat; index and type are those of the RADIUS
 * dictionary; operators (space separated) limit the operators allowed, none meaning any.
 */
public final class XmlManager {

    private XmlManager() {
    }

    /** The attributes of the named group of the file, in file order. */
    public static List<RadiusAttr> loadRadiusAttributes(String group, String fileName) throws CyberixException {
        List<RadiusAttr> result = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new File(fileName));
            NodeList groups = document.getElementsByTagName("group");
            for (int g = 0; g < groups.getLength(); g++) {
                Element groupElement = (Element) groups.item(g);
                if (!group.equals(groupElement.getAttribute("name"))) {
                    continue;
                }
                NodeList attributes = groupElement.getElementsByTagName("attribute");
                for (int i = 0; i < attributes.getLength(); i++) {
                    result.add(toRadiusAttr((Element) attributes.item(i)));
                }
            }
        } catch (Exception e) {
            throw new SystemErrorException(e, "Cannot load RADIUS attributes of group ", group, " from ", fileName);
        }
        return result;
    }

    private static RadiusAttr toRadiusAttr(Element element) {
        RadiusAttr attr = new RadiusAttr(element.getAttribute("name"));
        if (element.hasAttribute("table")) {
            attr.setTableName(element.getAttribute("table"));
        }
        if (element.hasAttribute("index")) {
            attr.setIndex(Integer.parseInt(element.getAttribute("index")));
        }
        if (element.hasAttribute("type")) {
            attr.setValueTypeD(element.getAttribute("type"));
        }
        if (element.hasAttribute("write")) {
            attr.setWrite(Boolean.parseBoolean(element.getAttribute("write")));
        }
        List<RadiusOper> operators = new ArrayList<>();
        for (String op : element.getAttribute("operators").trim().split("\\s+")) {
            RadiusOper oper = RadiusOper.parseRadiusOper(op);
            if (oper != null) {
                operators.add(oper);
            }
        }
        attr.setOperators(operators);
        if (element.hasAttribute("regex")) {
            attr.setRegex(element.getAttribute("regex"));
        }
        if (element.hasAttribute("help")) {
            attr.setValueHelp(element.getAttribute("help"));
        }
        return attr;
    }
}
