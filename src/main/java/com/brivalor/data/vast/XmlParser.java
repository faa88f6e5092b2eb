/*
 * Shared base for pull-parser readers. Static helpers read an element's trimmed text or URI, or
 * skip a whole element. XmlParserTask opens a File or String, moves to the root start tag and
 * passes the parser to the subclass's doInBackgroundXmlParse. Parse and number errors become
 * FAILED_PARSING_ERROR, and the file stream is closed in a finally block.
 */
package com.brivalor.data.vast;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.brivalor.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extended by the XML parsing classes.
 */
public abstract class XmlParser extends Parser
{
    /**
     * A null namespace makes XmlPullParser.require skip the namespace check; namespace processing
     * is switched off in doInBackground as well.
     */
    protected static final String sXmlNamespace = null;


    /**
     * Constructor
     */
    public XmlParser( Context context )
    {
        super(context);
    }


    public static String readText( XmlPullParser xmlParser ) throws IOException, XmlPullParserException
    {
        String result = "";

        // Called on a start tag. For an empty element next() lands on END_TAG and "" is returned;
        // either way the parser ends on the element's end tag.
        if (xmlParser.next() == XmlPullParser.TEXT)
        {
            result = xmlParser.getText();
            // Moves from the text onto the closing tag so callers' loops see the element as
            // consumed.
            xmlParser.nextTag();
        }

        return result.trim();
    }


    public static Uri readUri( XmlPullParser xmlParser ) throws IOException, XmlPullParserException
    {
        String text = readText(xmlParser);
        return Uri.parse(text);
    }


    public static void skip( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
    {
        if (xmlParser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        // Counts nesting from the current start tag: for <A><B/></A>, B's start raises depth to 2,
        // B's end lowers it to 1, and A's end brings it to 0. The parser stops on A's end tag.
        int depth = 1;
        while (depth != 0)
        {
            switch (xmlParser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    ///////////////////////////////////////////////
    //      AsyncTask
    //
    protected static abstract class XmlParserTask extends ParserTask
    {
        @Override
        protected final Result doInBackground( Object... params )
        {
            FileInputStream inputStream = null;
            Result result = null;

            try
            {
                XmlPullParser xmlParser = null;

                try
                {
                    xmlParser = Xml.newPullParser();
                    // Tags are then matched by their plain names, as the readers expect.
                    xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                    // Init the parser
                    if (params[0] instanceof File)
                    {
                        File xmlFile = (File) params[0];
                        inputStream = new FileInputStream(xmlFile);
                        // A null encoding lets the parser detect it from the document.
                        xmlParser.setInput(inputStream, null);
                    }
                    else if (params[0] instanceof String)
                    {
                        String xmlString = (String) params[0];
                        xmlParser.setInput(new StringReader(xmlString));
                    }
                    else
                    {
                        Assert.fail();
                    }

                    // Moves past the prolog and whitespace onto the root start tag, where
                    // doInBackgroundXmlParse must begin.
                    xmlParser.nextTag();
                    result = doInBackgroundXmlParse(xmlParser);
                }
                catch (XmlPullParserException e)
                {
                    Log.e("XmlParserTask", "XmlPullParserException: " + e);
                    return Result.FAILED_PARSING_ERROR;
                }
                catch (NumberFormatException e)
                {
                    // Catches parseInt failures on required numeric attributes, which the readers
                    // let propagate.
                    Log.e("XmlParserTask", "NumberFormatException: " + e);
                    return Result.FAILED_PARSING_ERROR;
                }
                catch (IOException e)
                {
                    Assert.fail("IOException: " + e);
                    return Result.FAILED_NETWORK_ERROR;
                }

                return result;
            }
            finally
            {
                // Only the file path opens a stream, so inputStream stays null for String input.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                        Assert.fail(ex);
                    }
                }
            }
        }


        protected abstract Result doInBackgroundXmlParse( XmlPullParser xmlParser ) throws XmlPullParserException, IOException;
    }
}
