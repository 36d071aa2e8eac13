/*
 * Pulls source text out of a service definition file and out of the demo plugin's script directory
 * so it can be shown as HTML code blocks. getServiceSource parses the XML file, with XInclude and
 * `$(EF_ROOT)` entity resolution, through getSdfDocument. It then turns the matching `ef:service`
 * element into text with nodeToHtml and reformat, and appends the text of every service that
 * element embeds, found by recursion. getScriptSource reads an executable script, and
 * generateCodeBlock escapes either kind of text into a `pre` element.
 */
package com.raldanor.demo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DemoUtils {

    public static String getServiceSource(String sdf, String efRoot, String serviceId) throws Exception {
        Document doc = getSdfDocument(sdf, efRoot);
        NodeList services = doc.getElementsByTagName("ef:service");
        String res = "";
        Element e = null;
        // The first element whose `id` matches wins; later duplicates are ignored.
        for (int len = services.getLength(), i = 0; i < len; i++) {
            e = (Element) services.item(i);
            if (serviceId.equals(e.getAttribute("id"))) {
                res = nodeToHtml(e);
                break;
            }
            // Cleared on each miss so that, after the loop, a non-null `e` means a match was
            // found.
            e = null;
        }
        if (e != null) {
            NodeList embeds = e.getElementsByTagName("ef:embed");
            // A set, so a service embedded twice is appended once; the order of appended embeds
            // follows the set's iteration order, not document order.
            Set<String> embedIds = new HashSet<String>();
            for (int len = embeds.getLength(), i = 0; i < len; i++) {
                e = (Element) embeds.item(i);
                embedIds.add(e.getAttribute("id"));
            }
            for (String id : embedIds) {
                res += "\n";
                // Each embed is looked up again from a fresh parse of the whole file; an id with
                // no matching service adds only the newline.
                res += getServiceSource(sdf, efRoot, id);
            }
        }
        return res;
    }

    private static Document getSdfDocument(String sdf, final String efRoot) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setXIncludeAware(true);
        dbFactory.setNamespaceAware(true);
        DocumentBuilder builder = dbFactory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // replace everything up to $(EF_ROOT) with the actual RaldaNor root
                String sd = systemId.replaceAll("^.*\\$\\(EF_ROOT\\)", Matcher.quoteReplacement(efRoot));
                if (systemId.equals(sd)) {
                    // can't resolve it
                    return null;
                } else {
                    return new InputSource(sd);
                }
            }
        });
        return builder.parse(new File(sdf));
    }

    // strips the indentation of the last line from every line
    private static String reformat(String str) throws IOException {
        String[] lines = str.split("\n");
        // The last line is taken as the closing tag, so its leading whitespace is the element's
        // indent: for last line `  </ef:service>`, lead is two spaces and `    <x/>` becomes `
        // <x/>`.
        String lead = lines[lines.length - 1].replaceFirst("\\S.*$", "");
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (l.startsWith(lead)) {
                sb.append(l.substring(lead.length()));
            } else {
                sb.append(l);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String nodeToHtml(Node e) throws Exception {
        TransformerFactory txFactory = TransformerFactory.newInstance();
        Transformer transformer = txFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(e), new StreamResult(sw));
        // The XML declaration is omitted above so the output starts at the element itself.
        sw.close();
        String xml = sw.toString();
        return reformat(xml);
    }

    public static String getScriptSource(String efRoot, String scriptName) throws Exception {
        File binDir = new File(efRoot + "/plugins/demo/bin");
        File f = new File(efRoot + "/plugins/demo/bin/" + scriptName);
        // The trailing separator stops a sibling such as `bin2` from passing the prefix test.
        String binPath = binDir.getCanonicalPath() + File.separator;
        // Canonical paths resolve `..` and links, so a scriptName such as `../x` yields null here.
        if (!f.getCanonicalPath().startsWith(binPath)) {
            return null;
        }
        // Non-executable files, including missing ones, give null as well.
        if (!f.canExecute()) {
            return null;
        }
        return FileUtils.readFileToString(f);
    }

    public static String generateCodeBlock(String source, String language) {
        // Null from getScriptSource becomes an empty string, with no `pre` wrapper.
        if (source == null) {
            return "";
        }
        // The language goes into an attribute and the source into element content, so each uses
        // its own encoder.
        String code = "<pre class='brush: " + Encode.forHtmlAttribute(language) + "'>";
        code += Encode.forXmlContent(source);
        code += "</pre>";
        return code;
    }
}
