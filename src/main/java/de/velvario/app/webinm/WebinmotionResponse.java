/*
 * Wraps a server reply given as an XML string plus a cookie string. The XML is parsed only on
 * first use and the resulting DOM is cached. User error messages come from the text of every
 * "error" element and are gathered once. Form actions come from the action attribute of every
 * Formular element and are also cached after the first call. Only the raw string and the cookies
 * go into a Parcel, so a recreated instance parses again on demand and starts with no cached
 * actions or errors.
 */
package de.velvario.app.webinm;

import android.os.Parcel;
import android.os.Parcelable;

import de.velvario.app.DebugVelvario;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebinmotionResponse implements Parcelable {
  public static final String TAG = DebugVelvario.mkTag(WebinmotionResponse.class);
  public static final String FORMULAR = "Formular";
  public static final String ACTION = "action";

  private final String mCookies;

  private final String mDocumentString;
  private Document mDocument;

  private List<String> mActions;

  /**
   * Returns the first form's action. fetchActions throws IllegalArgumentException when there is no
   * Formular element, so this never reads from an empty list.
   */
  public final String getAction() {
    return fetchActions().get(0);
  }

  public final List<String> getActions() {
    // Hands out a copy so callers cannot change the cached list.
    return new ArrayList<>(fetchActions());
  }

  public final String getCookies() {
    return mCookies;
  }

  public final Document getDocument() {
    // If parsing throws, mDocument stays null and the next call tries again.
    if (mDocument == null) {
      mDocument = parseDocument();
    }
    return mDocument;
  }

  public final String getDocumentString() {
    return mDocumentString;
  }

  public final List<String> getUserErrorMessages() {
    // The flag is set only after getDocument returns, so a parse exception leaves it false and a
    // later call retries the scan instead of reporting an empty list.
    if (!mXmlParsedForErrors) {
      final Document document = getDocument();
      mXmlParsedForErrors = true;
      if (document == null) {
        addUserError("Unbekannter Fehler");
      } else {
        // Each error element adds one message, in document order, after any messages already added
        // through addUserError.
        NodeList errors = document.getElementsByTagName("error");
        for (int i = 0; i < errors.getLength(); i++) {
          Node item = errors.item(i);
          addUserError(item.getTextContent());
        }
      }
    }
    return mErrors;
  }

  public final boolean isOk() {
    // Calls getUserErrorMessages, so malformed XML surfaces here as an IllegalArgumentException
    // rather than as false.
    return getUserErrorMessages().isEmpty();
  }

  @Override
  public final String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("WebinmotionResponse{");
    sb.append("\nmCookies='").append(mCookies).append('\'');
    sb.append(", \n\tmDocumentString='").append(mDocumentString).append('\'');
    sb.append(", \n\tmAction='").append(mActions).append('\'');
    sb.append(", \n\tmDocument=").append(mDocument);
    sb.append("'\n}'");
    return sb.toString();
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Write order must match createFromParcel: document string first, then cookies.
    parcel.writeString(mDocumentString);
    parcel.writeString(mCookies);
  }

  public static final Parcelable.Creator<WebinmotionResponse> CREATOR
      = new Parcelable.Creator<WebinmotionResponse>() {
    public WebinmotionResponse createFromParcel(Parcel in) {
      final String document = in.readString();
      final String cookies = in.readString();
      return new WebinmotionResponse(document, cookies);
    }

    public WebinmotionResponse[] newArray(int size) {
      return new WebinmotionResponse[size];
    }
  };

  protected final void addUserError(final String errorMsg) {
    mErrors.add(errorMsg);
  }

  private boolean mXmlParsedForErrors = false;

  private final List<String> mErrors;

  public WebinmotionResponse(final String documentString, String cookies) {
    mDocumentString = documentString;
    // A null cookie string becomes "", so getCookies never returns null.
    mCookies = cookies != null ? cookies : "";
    DebugVelvario.vlog(TAG, documentString);
    mErrors = new ArrayList<>();
  }

  private List<String> fetchActions() {
    // Scans the DOM only once; later calls reuse mActions.
    if (mActions == null) {
      final NodeList form = getDocument().getElementsByTagName(FORMULAR);
      if (form.getLength() == 0) {
        throw new IllegalArgumentException(
            "Document contains no node with tag:" + FORMULAR);
      }
      List<String> actions = new ArrayList<>();
      for (int i = 0; i < form.getLength(); i++) {
        Node item = form.item(i);
        // Each Formular is expected to have an action attribute. If it is missing, getNamedItem
        // gives null and the next line throws NullPointerException.
        Node action = item.getAttributes().getNamedItem(ACTION);
        actions.add(action.getNodeValue());
      }
      mActions = actions;
    }
    return mActions;
  }

  private Document parseDocument() {
    try {
      final Document document;
      // An empty string yields an empty Document instead of a parse error. That document has no
      // errors, so isOk is true, and fetchActions throws because there is no Formular.
      if(mDocumentString.equals("")){
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = dbf.newDocumentBuilder();
        document =  builder.newDocument();
      } else {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        // Turns off entity expansion and external entities; a parser that rejects these features
        // parses with its defaults.
        dbf.setExpandEntityReferences(false);
        try {
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException ignored) {
          // the platform parser does not support these features
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(mDocumentString));

        DocumentBuilder builder = dbf.newDocumentBuilder();
        document =  builder.parse(is);
      }
      return document;
    } catch (final ParserConfigurationException e) {
      DebugVelvario.elog(TAG, mDocumentString);
      throw new IllegalArgumentException(e);
    } catch (final SAXException e) {
      DebugVelvario.elog(TAG, mDocumentString);
      throw new IllegalArgumentException(e);
    } catch (final IOException e) {
      DebugVelvario.elog(TAG, mDocumentString);
      throw new IllegalArgumentException(e);
    }
  }
}
