/*
 * Uploads a log text, such as a stack trace, to the "Account.WriteLogData" method, tagged with the
 * application name and version as query parameters. The body is the string given to the
 * constructor, sent as is and labelled text/xml. The static wrapInXml helper builds such an XML
 * document from a message plus the configured user id, user name and application name, passing
 * each value through escapeXml. The server's reply is ignored.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * write log data
 *
 */
public class WriteLogData extends RestAPIMethod
{
    private String stacktrace;

    public WriteLogData(RestAPISuccessFailureListener listener, final String stacktrace)
    {
        super(listener);
        this.stacktrace = stacktrace;
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired()
    {
        return false;
    }

    @Override
    protected String getMethodName() {
        return "Account.WriteLogData";
    }

    @Override
    protected Hashtable<String, String> getParameters()
    {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("appName", ConfigurationManager.applicationName.get());
        hash.put("appVersion",Application.getInstance().getVersion());
        return hash;
    }

    /**
     * Encloses the given string into a simple xml and return
     * @param message the text to enclose
     * @return the xml document as a string
     */
    public static String wrapInXml(String message)
    {
        // Produces a root element holding userid, username, appname and message elements in that
        // order, with no XML declaration.
        StringBuilder sb = new StringBuilder();
        sb.append("<root>");
        sb.append("<userid>").append(escapeXml(ConfigurationManager.userId.get())).append("</userid>");
        sb.append("<username>").append(escapeXml(ConfigurationManager.username.get())).append("</username>");
        sb.append("<appname>").append(escapeXml(ConfigurationManager.applicationName.get())).append("</appname>");
        sb.append("<message>").append(escapeXml(message)).append("</message>");
        sb.append("</root>");
        return sb.toString();
    }

    /**
     * Escapes the characters that have a special meaning in xml text.
     */
    private static String escapeXml(Object value)
    {
        // String.valueOf turns a null value into the text "null" rather than failing.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only <, > and & are replaced, which is enough for element text; quotes pass through
            // unchanged. For example, "a<b & c" becomes "a&lt;b &amp; c".
            switch (c)
            {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    protected byte[] getPostData()
    {
        // String.getBytes() encodes with the platform default charset, and nothing wraps the text
        // here, so any XML structure has to come from the caller, for example from wrapInXml.
        return stacktrace.getBytes();
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        //Nothing to do
    }

    @Override
    protected int getAcceptFormat() {
        return 1;
    }

    protected String getContentType()
    {
        // Labels the body as XML, the form that wrapInXml produces.
        return "text/xml";
    }
}
