/*
 * Submits a captcha answer as a multipart POST to the backend URL joined with the set form action,
 * and returns the reply as a CaptchaResult. setAction and setCode must be set before load().
 * createCall copies the code and the current cookie string into a CaptchaCall, so later setters do
 * not affect a call already built.
 */
package de.velvario.app.webinm;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CaptchaCodePoster extends AbstractWebInmCall<CaptchaCodePoster.CaptchaResult> {

    private static final String CAPTCHA = "captcha";

    private static final String APPVERSION = "appversion";

    private static final String APPVERSION_VALUE = "3";

    private static final String DEBUG = "dbg";

    private static final String ON = "on";

    private static final String XML_OUTPUT = "xmlOutput";

    private static final String TRUE = "true";

    private static final String SUBMITTED = "submitted";

    /**
     * Static final, so the backend URL is read once when the class loads.
     */
    private static final String URL = DebugVelvario.getShopBackendUrl();

    private String mFormAction;

    private String mCode;

    public CaptchaCodePoster(Context context) {
        super(context);
    }

    public final CaptchaCodePoster setAction(String action) {
        mFormAction = action;
        return this;
    }

    public final CaptchaCodePoster setCode(String code) {
        mCode = code;
        return this;
    }

    @Override
    protected final Callable<CaptchaResult> createCall(HttpRequest request) {
        return new CaptchaCall(request, mCode, getCookieString());
    }

    @Override
    protected final String getMethod() {
        return HttpRequest.METHOD_POST;
    }

    @Override
    protected final String getUrl() {
        return URL + mFormAction;
    }

    private class CaptchaCall implements Callable<CaptchaResult> {

        private final HttpRequest mRequest;

        private final String mCode;

        private final String mCookieString;

        CaptchaCall(HttpRequest request, String captcha, String cookieString) {
            mRequest = request;
            mCode = captcha;
            mCookieString = cookieString;
        }

        public CaptchaResult call() throws IOException, SAXException, ParserConfigurationException {
            // set origin cookie
            mRequest.header(COOKIE, mCookieString);
            mRequest.part(CAPTCHA, mCode);
            // The dbg part is added only when DebugVelvario.isDebug() is true; the other flags are
            // always sent.
            if (DebugVelvario.isDebug()) {
                mRequest.part(DEBUG, ON);
            }
            mRequest.part(XML_OUTPUT, TRUE);
            mRequest.part(SUBMITTED, TRUE);
            mRequest.part(APPVERSION, APPVERSION_VALUE);
            // New Set-Cookie values come first, then the current cookie string, so "s=9; " and
            // "a=1;" give "s=9; a=1;". Duplicates are not merged here, unlike FormPoster.
            String captchaCookies = getCookies(mRequest);
            StringBuilder sb = new StringBuilder();
            captchaCookies = sb.append(captchaCookies).append(getCookieString()).toString();
            // The reply text becomes the result's document.
            String data = mRequest.body();
            return new CaptchaResult(data, captchaCookies);
        }

    }


    public static class CaptchaResult extends FormPoster.PostResponse {

        public CaptchaResult(String doc, String cookieString) {
            super(doc, cookieString);
        }

        /**
         * Also records msg as a user error through addUserError.
         */
        public CaptchaResult(String doc, String cookieString, String msg) {
            super(doc, cookieString);
            addUserError(msg);
        }
    }

}
