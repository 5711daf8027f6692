/*
 * Fetches the captcha page from the backend with a GET that sends no Cookie header, then takes the
 * captcha image URL and the form's action from the XML reply. The reply's Set-Cookie values become
 * the result's cookie string, which a caller can pass to later calls through setCookieString.
 */
package de.velvario.app.webinm;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;

import java.io.StringWriter;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CaptchaLinkLoader extends AbstractWebInmCall<CaptchaLinkLoader.CaptchaLinkLoaderResult> {

    public static String TAG = DebugVelvario.mkTag(CaptchaLinkLoader.class);

    public CaptchaLinkLoader(Context context) {
        super(context);
    }

    @Override
    protected Callable<CaptchaLinkLoaderResult> createCall(final HttpRequest request) {
        return new Callable<CaptchaLinkLoaderResult>() {

            @Override
            public CaptchaLinkLoaderResult call() {
                StringWriter stringWriter = new StringWriter();
                request.receive(stringWriter);
                String response = stringWriter.toString();
                String initCookieString = getCookies(request);
                DebugVelvario.vlog(TAG, "INITCOOKIES:".concat(initCookieString));
                return new CaptchaLinkLoaderResult(response, initCookieString);
            }
        };
    }

    @Override
    protected final String getMethod() {
        return GET;
    }

    @Override
    protected final String getUrl() {
        StringBuilder sb = new StringBuilder(DebugVelvario.getShopBackendUrl());
        return sb.append("?xmlOutput=true&getCaptcha=true").toString();
    }

    public static class CaptchaLinkLoaderResult extends WebinmotionResponse {

        private final String mImageSource;

        private final String mActionString;

        /**
         * Parsing happens in the constructor, which runs inside the background Callable. A missing
         * captchaImage element or Formular form throws a NullPointerException, which BasicExecutor
         * turns into an error Result.
         */
        private CaptchaLinkLoaderResult(String document, String cookieString) {
            super(document, cookieString);
            Document doc = getDocument();
            mImageSource = extractImageSource(doc);
            mActionString = extractFormAction(doc);
        }

        public final String getCaptchaImageLink() {
            return mImageSource;
        }

        public final String getFormAction() {
            return mActionString;
        }

        protected final String extractImageSource(Document dom) {
            Element captcha = dom.getElementById("captchaImage");
            String src = captcha.getAttribute("src");
            // The src attribute is treated as relative to the host, so "/captcha.png" becomes the
            // backend host URL followed by "/captcha.png".
            src = DebugVelvario.getShopBackendHostUrl() + src;
            return src;
        }

        private final String extractFormAction(Document dom) {
            // Only the first Formular element is used, and its action attribute is returned as
            // text.
            Node formNode = dom.getElementsByTagName("Formular").item(0);
            NamedNodeMap attributes = formNode.getAttributes();
            Node action = attributes.getNamedItem("action");
            return action.getTextContent();
        }
    }
}
