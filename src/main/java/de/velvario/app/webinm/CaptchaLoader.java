/*
 * Downloads the captcha image from the URL set with setImageUrl, sending the stored cookies.
 * Returns the image decoded as a Bitmap, with the merged cookie string and an empty document.
 */
package de.velvario.app.webinm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public class CaptchaLoader extends AbstractWebInmCall<CaptchaLoader.CaptchaData> {

    /**
     * getUrl uses this full URL as given, so it must be set before load().
     */
    private String mImageUrl;

    public CaptchaLoader(Context context) {
        super(context);
    }

    public CaptchaLoader setImageUrl(String url) {
        mImageUrl = url;
        return this;
    }

    @Override
    protected final Callable<CaptchaData> createCall(final HttpRequest request) {
        return new Callable<CaptchaData>() {

            public CaptchaData call() throws Exception {
                // set origin cookie
                request.header(COOKIE, getCookieString());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                request.receive(baos);
                debugPrintRequest(request);
                String captchaCookies = getCookies(request);
                byte[] imageData = baos.toByteArray();
                // Stored cookies come first, trimmed and joined by one space, so "a=1; " and "c=2;
                // " give "a=1; c=2; ".
                captchaCookies = getCookieString().trim() + " " + captchaCookies;
                // decodeByteArray returns null for bytes it cannot decode, so the CaptchaData can
                // hold a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                return new CaptchaData("", captchaCookies, bitmap);
            }
        };
    }

    @Override
    protected String getMethod() {
        return GET;
    }

    @Override
    protected String getUrl() {
        return mImageUrl;
    }

    public static class CaptchaData extends WebinmotionResponse {

        private final Bitmap mBitmap;

        public CaptchaData(String doc, String cookieString, Bitmap bitmap) {
            super(doc, cookieString);
            mBitmap = bitmap;
        }

        public final Bitmap getBitmap() {
            return mBitmap;
        }
    }
}
