/*
 * writePreferences and readPreferences are inverses over the same XML layout, so a map written by
 * one reads back with equal keys and values of the same boxed types. Writing walks the map once,
 * choosing an element per value by its runtime type. Reading walks parser events until the end of
 * the document and rebuilds a HashMap. Reading rejects a missing name, an unknown element or an
 * unparsable number with an XmlPullParserException.
 */
package com.quabevel.mobilesheetspro.storage;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a map of preference values as XML and reads it back: a map element holding one element
 * per value, named by its type (string, int, long, float, double, boolean) with a name attribute;
 * strings hold their text, the others a value attribute. Values of other types are left out.
 */
public class PreferenceXmlIo {

    public static void writePreferences(Map<String, ?> values, OutputStream out) throws IOException, XmlPullParserException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "utf-8");
        xml.startDocument("utf-8", true);
        xml.startTag(null, "map");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The first matching type wins. For example, Integer 5 under key "k" is written as an
            // int element with name "k" and value "5".
            String tag = value instanceof String ? "string" : value instanceof Integer ? "int"
                    : value instanceof Long ? "long" : value instanceof Float ? "float"
                    : value instanceof Double ? "double" : value instanceof Boolean ? "boolean" : null;
            // A null value matches no instanceof test, so it is skipped along with sets and other
            // types.
            if (tag == null) {
                continue;
            }
            xml.startTag(null, tag);
            xml.attribute(null, "name", entry.getKey());
            if (value instanceof String) {
                xml.text((String) value);
            } else {
                // toString output is what the matching parse method reads back; for example, Float
                // 1.5f is written as "1.5".
                xml.attribute(null, "value", value.toString());
            }
            xml.endTag(null, tag);
        }
        xml.endTag(null, "map");
        xml.endDocument();
        // The stream is flushed but not closed, so the caller still owns it.
        xml.flush();
    }

    public static Map<String, ?> readPreferences(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration, which writePreferences
        // sets to utf-8.
        parser.setInput(in, null);
        Map<String, Object> values = new HashMap<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only start tags carry values; every map element is passed over, whatever its depth.
            if (event != XmlPullParser.START_TAG || parser.getName().equals("map")) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            if (name == null) {
                throw new XmlPullParserException("Missing name in " + tag);
            }
            try {
                switch (tag) {
                    // nextText returns the element's text and moves to its end tag; an empty
                    // element gives "".
                    case "string": values.put(name, parser.nextText()); break;
                    case "int": values.put(name, Integer.parseInt(value)); break;
                    case "long": values.put(name, Long.parseLong(value)); break;
                    case "float": values.put(name, Float.parseFloat(value)); break;
                    case "double": values.put(name, Double.parseDouble(value)); break;
                    // Anything but "true" in any case, including a missing value attribute, reads
                    // as false.
                    case "boolean": values.put(name, Boolean.parseBoolean(value)); break;
                    default: throw new XmlPullParserException("Unknown value type " + tag);
                }
            } catch (NumberFormatException | NullPointerException e) {
                // A missing value throws NumberFormatException from the int and long parses but
                // NullPointerException from the float and double ones, so both are caught.
                throw new XmlPullParserException("Bad value for " + name);
            }
        }
        // A name that appears twice keeps its last value.
        return values;
    }
}
