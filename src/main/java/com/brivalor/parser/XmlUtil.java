/*
 * Static pass-throughs let the parsers of this package read an element's text or skip a whole
 * element; each call goes unchanged to XmlParser, and the private constructor keeps the class from
 * being instantiated.
 */
package com.brivalor.parser;

import com.brivalor.data.vast.XmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser helpers for the parsers of this package; the bodies are XmlParser's.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static String readText(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        return XmlParser.readText(xmlParser);
    }

    public static void skip(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        XmlParser.skip(xmlParser);
    }
}
