/*
 * Reads a podcast-category XML document into a list of PodcastCategory objects, one per "Podcast"
 * element. Each start tag found in ELEMENT opens a fresh buffer, text is collected only once a
 * category exists, and each end tag is looked up again by name to choose which field of the
 * current category receives the trimmed text. When a Podcast element ends, its category logs its
 * fields.
 */
package com.td.prisa.xml;

import com.td.prisa.data.PodcastCategory;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastCategoriesParser extends GenericParser {
    // Fields
    private ArrayList<PodcastCategory> mPodcastCategories;

    // Public methods
    public ArrayList<PodcastCategory> getPodcastCategories() {
        return mPodcastCategories;
    }


    @Override
    public Parser.ParseResult parse() {
        // Request the podcast categories
        mPodcastCategories = new ArrayList<PodcastCategory>();
        // The handler appends to this list directly, so getPodcastCategories returns what the last
        // parse built.
        XmlHandler xmlHandler = new XmlHandler(mPodcastCategories);
        return startXmlParsing(xmlHandler);
    }


    // Nested classes
    private static class XmlHandler extends DefaultHandler {
        // Constant
        private final static String[] ELEMENT = new String[] {
                "UrlImagen",
                "Podcast",
                "IdPrograma",
                "Resumen",
                "Subtitulo",
                "NombrePodCast",
                "UrlXML",
        };

        /**
         * Positions in ELEMENT; the array order and these constants must change together.
         */
        private final static int ELEMENT_ID_IMAGE_URI = 0;
        private final static int ELEMENT_ID_PODCAST = 1;
        private final static int ELEMENT_ID_ID_PROG = 2;
        private final static int ELEMENT_ID_SUMMARY = 3;
        private final static int ELEMENT_ID_SUBTITLE= 4;
        private final static int ELEMENT_ID_TITLE   = 5;
        private final static int ELEMENT_ID_URI     = 6;


        // Fields
        private final String TAG = getClass().getSimpleName();
        private int mElementId = -1;
        private PodcastCategory mPodcastCategory;
        private ArrayList<PodcastCategory> mPodcastCategories;
        private StringBuffer mStringBuffer;


        XmlHandler(ArrayList<PodcastCategory> outPodcastCategories) {
            mPodcastCategories = outPodcastCategories;
        }


        // SAX parser callbacks
        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            final String elementName = GenericParser.getElementName(localName, qName);
            // An unknown tag gives -1, so text inside it is not collected.
            mElementId = GenericParser.findElementId(elementName, ELEMENT);

            // Prepare to store the value
            if(mElementId != -1) {
                mStringBuffer = new StringBuffer();
            }

            // Create a new category on 'Podcast'
            if(mElementId == ELEMENT_ID_PODCAST) {
                // Added to the list at once; the following elements fill it in place until the
                // next Podcast start.
                mPodcastCategory = new PodcastCategory();
                mPodcastCategories.add(mPodcastCategory);
            }
        }


        /**
         * Blank text is skipped, so an empty element leaves the field as it was.
         */
        private void setPodcastCategoryStringField(int fieldId) {
            String str = mStringBuffer.toString().trim();
            if(str.length() > 0) {
                mPodcastCategory.setString(fieldId, str);
            }
        }


        @Override
        public void endElement(String namespace, String localName, String qName) throws SAXException {
            // The id comes from the ending tag's own name rather than from mElementId.
            String elementName = GenericParser.getElementName(localName, qName);
            int elementId = GenericParser.findElementId(elementName, ELEMENT);

            // Before the first Podcast, characters collects nothing, so these cases see an empty
            // buffer and store nothing.
            switch (elementId) {
                case ELEMENT_ID_IMAGE_URI:  setPodcastCategoryStringField(2); break;
                case ELEMENT_ID_SUBTITLE:   setPodcastCategoryStringField(0); break;
                case ELEMENT_ID_SUMMARY:    setPodcastCategoryStringField(1); break;
                case ELEMENT_ID_TITLE:      setPodcastCategoryStringField(3); break;
                case ELEMENT_ID_URI:        setPodcastCategoryStringField(4); break;

                case ELEMENT_ID_ID_PROG:
                    String str = mStringBuffer.toString().trim();
                    if(str.length() > 0) {
                        // The identifier text is passed as a string to setInt.
                        mPodcastCategory.setInt(0, str);
                    }
                    break;

                case ELEMENT_ID_PODCAST:
                    if(mPodcastCategory != null) {
                        mPodcastCategory.logAllFields();
                    }
                    break;
            }
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only the listed elements collect text; Podcast itself and unknown tags add nothing
            // to the buffer.
            if (mPodcastCategory != null) {
                switch (mElementId) {
                    case ELEMENT_ID_IMAGE_URI:
                    case ELEMENT_ID_SUBTITLE:
                    case ELEMENT_ID_SUMMARY:
                    case ELEMENT_ID_TITLE:
                    case ELEMENT_ID_URI:
                    case ELEMENT_ID_ID_PROG:
                        mStringBuffer.append(ch, start, length);
                        break;
                }
            }
        }


        // Methods from parser error handler (used for error logging)
        @Override
        public void error(SAXParseException e) {
            // Errors and fatal errors go to Assert.fail, while warnings below are only logged.
            Assert.fail("Parser error: " + e);
        }


        @Override
        public void fatalError(SAXParseException e) {
            Assert.fail("Fatal Parser error: " + e);
        }


        @Override
        public void warning(SAXParseException e) {
            Log.e(TAG, "Warning error: " + e);
        }
    }
}
