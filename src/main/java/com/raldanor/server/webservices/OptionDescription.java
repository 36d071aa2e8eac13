/*
 * Describes one option of a service as a serializable bean, filled either through setters or by
 * parsing a service definition element. The element constructor copies the id, label, extra and
 * type attributes, derives the mode from the tag name and mode attribute, builds choice
 * descriptions for list, radio and boolean types, and picks a default value. Choice parsing sets
 * the default as a side effect, so it must run before the text-content fallback, which applies
 * only when no choices were found.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describe an Option of a Service.
 *  
 */
public class OptionDescription implements Serializable {

    private static final long serialVersionUID = -8385902399663545506L;

    /**
     * Keywords matched against element attributes; type comparisons are case-sensitive while mode
     * comparisons ignore case.
     */
    private static final String SELECTED = "selected";
    private static final String BOOLEAN = "boolean";
    private static final String RADIO = "radio";
    private static final String ENV = "env";
    private static final String INOUT = "inout";
    private static final String OUT = "out";
    private static final String IN = "in";
    private static final String MODE = "mode";
    private static final String MULTI = "multi";
    private static final String EXTRA = "extra";
    private static final String LIST = "list";

    /**
     * Values produced by getMode; anything unrecognised maps to MODE_IN.
     */
    private static final int MODE_IN = 0;
    private static final int MODE_OUT = 1;
    private static final int MODE_INOUT = 2;
    private static final int MODE_ENV = 3;

    private String id;
    private String label;
    private String extra;
    private String type;
    private int mode;
    private String defaultValue = "";
    /**
     * Null when the type takes no choices or the element has no ef:option descendants.
     */
    private ChoiceDescription[] choices;
    private boolean multi;

    public OptionDescription() {
    }

    /**
     * Constructor that init the Fields with some processing from the
     * DOMElement.
     * 
     * @param element:
     *            the option element
     */
    OptionDescription(Element element) {
        /*
         * initiate the id
         */
        this.setId(element.getAttribute("id"));
        /*
         * label
         */
        this.setLabel(element.getAttribute("label"));

        /*
         * extra
         */
        this.setExtra(element.getAttribute("extra"));

        /*
         * type
         */
        this.setType(element.getAttribute("type"));

        /*
         * mode
         */
        this.setMode(this.getMode(element));

        /*
         * choices
         */
        this.choices = this.getChoices(element);
        // getChoices was already assigned to the field, so this stores the same array again.
        this.setChoices(this.choices);
        // Fallback for options without choices, including list types with no ef:option: the first
        // child's trimmed text becomes the default, and when there is no child or the child's node
        // value is null the resulting NullPointerException is caught and the default becomes
        // empty.
        if (this.choices == null) {
            try {
                this.setDefaultValue(element.getFirstChild().getNodeValue()
                        .trim());
            } catch (Exception exc) {
                this.setDefaultValue("");
            }
        }
        /*
         * multi
         */
        this.setMulti(Utils.isTrue(element.getAttribute("multi")));
    }

    /**
     * An ef:output-option tag always gives output mode, whatever its mode attribute says; other
     * tags fall back to the attribute.
     */
    private int getMode(Element element) {
        if ("ef:output-option".equals(element.getTagName())) {
            return MODE_OUT;
        }
        return this.getMode(element.getAttribute(MODE));
    }

    /**
     * Example: "InOut" gives MODE_INOUT because matching ignores case; a void or unknown value
     * gives MODE_IN.
     */
    private int getMode(String mode) {
        if (Utils.isVoid(mode)) {
            return MODE_IN;
        }
        if (mode.equalsIgnoreCase(IN)) {
            return MODE_IN;
        } else if (mode.equalsIgnoreCase(OUT)) {
            return MODE_OUT;
        } else if (mode.equalsIgnoreCase(INOUT)) {
            return MODE_INOUT;
        } else if (mode.equalsIgnoreCase(ENV)) {
            return MODE_ENV;
        } else {
            return MODE_IN;
        }

    }

    /**
     * Collects every ef:option descendant, not only direct children. For lists the first option's
     * value becomes the default, and any option marked selected overrides it and is flagged, so
     * with several selected the last one wins. Example: list options a, b (selected), c gives
     * default b, and with none selected gives a. Radio and boolean types get a default only from a
     * selected option.
     */
    private ChoiceDescription[] getChoices(Element element) {
        final String type = element.getAttribute("type");
        if (type.equals(LIST) || type.equals(RADIO) || type.equals(BOOLEAN)) {
            final NodeList nl = element.getElementsByTagName("ef:option");
            final int length = nl.getLength();
            if (length > 0) {
                final ChoiceDescription[] result = new ChoiceDescription[length];
                for (int i = 0; i < length; i++) {
                    final Element elem = (Element) nl.item(i);
                    result[i] = this.createChoiceDescription(elem);

                    if (type.equals(LIST) && (i == 0)) {
                        this.setDefaultValue(result[0].getValue());
                    }

                    if (Utils.isTrue(elem.getAttribute(SELECTED))) {
                        this.setDefaultValue(result[i].getValue());
                        result[i].setSelected(true);
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Two layouts are read: with a label attribute, the label comes from that attribute and the
     * value from the first child's node value; otherwise an id attribute supplies the value and
     * the first child the label. With neither attribute both stay empty.
     */
    private ChoiceDescription createChoiceDescription(Element elem) {
        String value = "";
        String label = "";
        if (elem.hasAttribute("label")) {

            label = elem.getAttribute("label");
            if (elem.getFirstChild() != null) {
                value = elem.getFirstChild().getNodeValue();
            }
        } else if (elem.hasAttribute("id")) {
            value = elem.getAttribute("id");
            if (elem.getFirstChild() != null) {
                label = elem.getFirstChild().getNodeValue();
            }
        }
        return new ChoiceDescription(value, label);
    }

    public ChoiceDescription[] getChoices() {
        return this.choices;
    }

    public void setChoices(ChoiceDescription[] choices) {
        this.choices = choices;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isMulti() {
        return this.multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Indexed access goes straight to the array, so it throws NullPointerException while choices
     * is null.
     */
    public ChoiceDescription getChoices(int index) {
        return this.choices[index];
    }

    public void setChoices(int index, ChoiceDescription value) {
        this.choices[index] = value;
    }

}
