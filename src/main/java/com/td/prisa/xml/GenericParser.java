/*
 * Shared base for the feed parsers: a subclass's parse builds its SAX handler and passes it to
 * startXmlParsing, which fetches mXmlUrl by HTTP GET and streams the body through that handler.
 * setUrl must be called before parse. The static helpers turn SAX element names into indexes in a
 * subclass's name table.
 */
package com.td.prisa.xml;

import android.net.Uri;

import com.brivalor.net.HttpConnection;
import com.brivalor.parser.Parser;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class GenericParser {

    protected final String TAG = this.getClass().getSimpleName();
    protected String mXmlUrl;

    public void setUrl(String url){
        Log.i(TAG, "setUrl() : " + url);
        mXmlUrl = url;
    }

    public abstract Parser.ParseResult parse();

    /**
     * Returns qName unless it is null or empty, then localName, then null; qName "" with localName
     * "file" gives "file".
     */
    public static String getElementName(String localName, String qName) {
        if (qName == null || StringUtil.isEmpty(qName)){
            if (localName == null || StringUtil.isEmpty(localName)){
                qName = null;
            } else {
                qName = localName;
            }
        }
        return qName;
    }

    /**
     * Uri.parse of the text, or null when there is none (an attribute that is not given).
     */
    protected static Uri parseUri(String uriStr) {
        return uriStr == null ? null : Uri.parse(uriStr);
    }

    /**
     * Case-insensitive exact match returning the first index, or -1; elementName must not be null.
     */
    protected static int findElementId(String elementName, String[] elementList) {
        int elementCount = elementList.length;
        for (int i = 0; i < elementCount; ++i) {
            if (elementName.equalsIgnoreCase(elementList[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-sensitive and reversed: finds the first entry that ends with elementName, so "Propio"
     * matches "videoPropio".
     */
    protected static int findElementIdEndsWith(String elementName, String[] elementList){
        int elementCount = elementList.length;
        for (int i = 0; i < elementCount; ++i) {
            if (elementList[i].endsWith(elementName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null on success, NETWORK_ERROR for any IOException while connecting or reading, and
     * SYNTAX_ERROR for parser setup or SAX failures; the stream is closed even when parsing
     * throws.
     */
    protected Parser.ParseResult startXmlParsing(DefaultHandler handler){
        Parser.ParseResult result;
        try {
            HttpConnection httpConnection= new HttpConnection();
            httpConnection.openConnection(mXmlUrl,"GET");
            InputStream inputStream = httpConnection.openInputStream();

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();

            try {
                parser.parse(inputStream, handler);
            } finally {
                inputStream.close();
            }
            result = null;
        }
        catch (IOException e) {
            Log.w("GenericParser", "Parsing error: " + e + " File: \"" + mXmlUrl + "\"");
            result = Parser.ParseResult.NETWORK_ERROR;
        }
        catch (SAXException | ParserConfigurationException e) {
            result = Parser.ParseResult.SYNTAX_ERROR;
        }
        return result;
    }
}
