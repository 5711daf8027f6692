package de.velvario.app.webinm;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SummaryDataExtractor {

    private final String mTextContent;

    public SummaryDataExtractor(Document dom) {
        // Throws if there is no "fieldBlock" element. All later lookups search its whole text.
        Node itemNode = dom.getElementsByTagName("fieldBlock").item(0);
        mTextContent = itemNode.getTextContent();
    }

    /**
     * Finds the first whitespace-separated token equal to label and returns the rest of that line,
     * trimmed; e.g. "Name: Max Muster" with "Name:" gives "Max Muster". Returns "" when nothing
     * matches.
     */
    public final String getData(String label) {
        StringTokenizer stringTokenizer = new StringTokenizer(mTextContent);
        String value = null;
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            if (token.equals(label)) {
                value = stringTokenizer.nextToken("\n");
                return value.trim();
            }
        }
        return "";
    }

}
