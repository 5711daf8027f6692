/*
 * Asks the shop backend to validate an IBAN with a GET request that carries the stored cookies.
 * The XML reply is parsed into a BICLoaderResult holding a success flag, a bank text, a user
 * message and a fresh xhrToken. setIBAN and setXhrToken must be called before load(), since getUrl
 * reads both when load() builds the request.
 */
package de.velvario.app.webinm;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BICLoader extends AbstractWebInmCall<BICLoader.BICLoaderResult> {

    public static String TAG = DebugVelvario.mkTag(BICLoader.class);

    private String xhrToken;

    private String mIban;

    public BICLoader(Context context) {
        super(context);
    }

    public void setIBAN(String iban) {
        mIban = iban;
    }

    public void setXhrToken(String token) {
        xhrToken = token;
    }

    @Override
    protected Callable<BICLoaderResult> createCall(final HttpRequest request) {
        return new Callable<BICLoaderResult>() {

            @Override
            public BICLoaderResult call() {
                // The stored cookie string goes out as the Cookie header before receive() sends
                // the request; the reply's Set-Cookie values become the result's cookie string.
                request.header(COOKIE, getCookieString());
                StringWriter stringWriter = new StringWriter();
                request.receive(stringWriter);
                String response = stringWriter.toString();
                String initCookieString = getCookies(request);
                DebugVelvario.vlog(TAG, "INITCOOKIES:".concat(initCookieString));
                return new BICLoaderResult(response, initCookieString, context);
            }
        };
    }

    @Override
    protected final String getMethod() {
        return GET;
    }

    @Override
    protected final String getUrl() {
        // The IBAN is URL-encoded as UTF-8, while the token is appended as given.
        StringBuilder sb = new StringBuilder(DebugVelvario.getShopBackendUrl());
        sb.append("?xmlOutput=true&validate-iban=true&iban=").append(encode(mIban))
          .append("&xhrToken=").append(xhrToken);
        return sb.toString();
    }

    // URL-encodes a query parameter value; null stays null
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback to the raw value is
            // not expected to run.
            return value;
        }
    }

    public static class BICLoaderResult extends WebinmotionResponse {

        /**
         * Stays false unless a status child of the reply reads exactly "success".
         */
        private boolean mSuccess = false;

        private String mBic;

        /**
         * Starts as the localized generic IBAN error and is replaced only if the reply has a
         * message child.
         */
        private String mMessage;

        private String xhrToken;

        private BICLoaderResult(String response, String cookieString, Context context) {
            super(response, cookieString);
            mMessage = context.getString(R.string.iban_generic_error);
            Document document = getDocument();
            // Only the first jsonobject element is read, and its direct children are matched by
            // name. Unknown children are ignored, so a reply without jsonobject keeps every
            // default.
            NodeList jsonresults = document.getElementsByTagName("jsonobject");
            if (jsonresults != null && jsonresults.getLength() > 0) {
                Node node = jsonresults.item(0);
                if (node != null) {
                    if (node.getChildNodes() != null) {
                        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                            Node child = node.getChildNodes().item(i);
                            // The bankname text is what getBIC returns.
                            if (child.getNodeName().equals("bankname")) {
                                mBic = child.getTextContent();
                            } else if (child.getNodeName().equals("message")) {
                                mMessage = child.getTextContent();
                            } else if (child.getNodeName().equals("status") && child.getTextContent().equals("success")) {
                                mSuccess = true;
                            }
                        }
                    }
                }
            }
            // Takes the first xhrToken element anywhere in the document; without one the token
            // stays null.
            NodeList xhrTokenList = document.getElementsByTagName("xhrToken");
            if (xhrTokenList != null && xhrTokenList.getLength() > 0) {
                Node node = xhrTokenList.item(0);
                xhrToken = node.getTextContent();
            }

        }

        public String getBIC() {
            return mBic;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getXhrToken() {
            return xhrToken;
        }
    }
}
