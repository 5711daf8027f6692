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
     * Finds the first whitespace-separated token equal to data and returns the rest of that line,
     * trimmed; e.g. "Name: Max Muster" with "Name:" gives "Max Muster". Returns "" when nothing
     * matches.
     */
    public final String getData(String data) {
        StringTokenizer stringTokenizer = new StringTokenizer(mTextContent);
        String searchString = null;
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            if (token.equals(data)) {
                searchString = stringTokenizer.nextToken("\n");
                return searchString.trim();
            }
        }
        return "";
    }

}
