/*
 * Serializable bean describing one service, filled either from a service element of a discovery
 * document or through its setters. The element constructor derives the id from the agent id and
 * the element's id attribute. It then reads the name, description, options and actions, storing
 * each through its setter. The options array lists top-level input options followed by all output
 * options, and the actions array lists every action element. The indexed accessors read and
 * replace single entries of the existing arrays.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Service implements Serializable {
    private static final long serialVersionUID = 4557559804750991442L;

    private static final String EF_INFO = "ef:info";
    private static final String EF_NAME = "ef:name";
    /**
     * Built as "//agent/serviceId"; for example, agent "a1" and id "s2" give "//a1/s2".
     */
    private String id;
    private String sdf;
    private String name;
    private String description;
    private OptionDescription[] options;
    private Action[] actions;

    /**
     * Leaves every field null until the setters are called.
     */
    public Service() {
    }

    Service(Element element, String agentID, String sdf) {
        setId("//" + agentID + "/" + element.getAttribute("id"));
        setSdf(sdf);

        // The name comes from the first ef:name anywhere under the element, as the trimmed value
        // of its first child. If that lookup throws, the name becomes "". If there is no ef:name
        // at all, the name stays null.
        NodeList names = element.getElementsByTagName(EF_NAME);
        Element e = null;
        if (names.getLength() > 0) {
            e = (Element) names.item(0);
            try {
                name = e.getFirstChild().getNodeValue().trim();
            } catch (Exception exc) {
                name = "";
            }
        }
        setName(name);
        setDescription(getDescription(element));
        setOptions(getOptions(element));
        setActions(getActionsFromElement(element));
    }

    /**
     * Joins the children of the first ef:info. Element children are added as serialized markup and
     * other nodes as trimmed values. If a child throws, the text so far is reset to "", but the
     * loop goes on and later children are still added. A service without ef:info gets "".
     */
    private String getDescription(Element element) {
        NodeList infos = element.getElementsByTagName(EF_INFO);

        if (infos.getLength() <= 0) {
            return "";
        } else {
            Element info = (Element) infos.item(0);
            String desc = "";
            NodeList infoNodeList = info.getChildNodes();
            int length = infoNodeList.getLength();
            for (int i = 0; i < length; i++) {
                Node n = infoNodeList.item(i);
                try {
                    if (n instanceof Element) {
                        desc += WSUtils.nodeToString(n);
                    } else {
                        desc += n.getNodeValue().trim();
                    }
                } catch (Exception exc) {
                    desc = "";
                }
            }
            return desc;
        }
    }

    /**
     * Input options come first, then output options. When one list is empty, the other is returned
     * alone.
     */
    private OptionDescription[] getOptions(Element element) {
        List<OptionDescription> inputOptions = getInputOptions(element);
        List<OptionDescription> outputOptions = getOutputOptions(element);

        if (outputOptions.isEmpty()) {
            return inputOptions.toArray(new OptionDescription[inputOptions.size()]);
        }
        if (inputOptions.isEmpty()) {
            return outputOptions.toArray(new OptionDescription[outputOptions.size()]);
        }
        List<OptionDescription> result = new ArrayList<OptionDescription>(inputOptions);
        result.addAll(outputOptions);
        return result.toArray(new OptionDescription[result.size()]);
    }

    /**
     * The tag search returns nested options too, so only options not inside another option are
     * kept.
     */
    private List<OptionDescription> getInputOptions(Element element) {
        NodeList optionNodeList = element.getElementsByTagName("ef:option");

        int length = optionNodeList.getLength();
        if (length <= 0) {
            return Collections.emptyList();
        } else {
            List<OptionDescription> result = new ArrayList<OptionDescription>();

            for (int i = 0; i < length; i++) {
                Node nodeTmp = optionNodeList.item(i);
                if (!isSubOption(nodeTmp)) {
                    result.add(new OptionDescription((Element) nodeTmp));
                }
            }
            return result;
        }
    }

    /**
     * Walks up the ancestors and stops at the first ef:option, which marks a nested option, or at
     * the first ef:service, which marks a top-level one. For service > option > option, the inner
     * option's parent is an option, so the result is true.
     */
    private boolean isSubOption(Node node) {
        boolean isSubOption = false;
        boolean isRootOption = false;
        Node parentNode = node.getParentNode();

        while (parentNode != null && !isSubOption && !isRootOption) {
            isSubOption = parentNode.getNodeName().equals("ef:option");
            if (!isSubOption) {
                isRootOption = parentNode.getNodeName().equals("ef:service");
            }
            parentNode = parentNode.getParentNode();
        }
        return isSubOption;
    }

    /**
     * Output options are not filtered for nesting: every ef:output-option descendant is kept.
     */
    private List<OptionDescription> getOutputOptions(Element element) {
        NodeList optionElements =
                element.getElementsByTagName("ef:output-option");

        int length = optionElements.getLength();
        if (length <= 0) {
            return Collections.emptyList();
        } else {
            List<OptionDescription> result = new ArrayList<OptionDescription>();
            for (int i = 0; i < length; i++) {
                result.add(new OptionDescription((Element) optionElements.item(i)));
            }
            return result;
        }
    }

    /**
     * Collects every ef:action descendant in document order. With none, it returns an empty array,
     * not null.
     */
    private Action[] getActionsFromElement(Element element) {
        NodeList nl = element.getElementsByTagName("ef:action");
        int length = nl.getLength();

        if (length <= 0) {
            return new Action[0];
        } else {
            Action[] result = new Action[length];
            for (int i = 0; i < length; i++) {
                result[i] = new Action((Element) nl.item(i));
            }
            return result;
        }
    }

    public Action[] getActions() {
        return actions;
    }

    public void setActions(Action[] actions) {
        this.actions = actions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OptionDescription[] getOptions() {
        return options;
    }

    public void setOptions(OptionDescription[] options) {
        this.options = options;
    }

    public String getSdf() {
        return sdf;
    }

    public void setSdf(String sdf) {
        this.sdf = sdf;
    }

    @Override
    public String toString() {
        return "Service[id: " + id + ", description: " + description + "]";
    }

    /**
     * Reads straight from the array, so an index out of range throws, and so does a bean whose
     * actions were never set.
     */
    public Action getActions(int i) {
        return actions[i];
    }

    /**
     * Replaces an entry in the existing array; the array never grows.
     */
    public void setActions(int i, Action action) {
        this.actions[i] = action;
    }

    public OptionDescription getOptions(int i) {
        return options[i];
    }

    /**
     * Like setActions(int, Action), this only replaces an entry within the current options array.
     */
    public void setOptions(int i, OptionDescription option) {
        this.options[i] = option;
    }
}
