/*
 * Reads the global configuration XML, global_cfg.xml, as text from either the app's files
 * directory or its assets, and extracts data from it. parse walks the document with a pull parser
 * and, for each recognised start tag, passes that tag's attributes to one helper that fills a
 * GlobalCfgBean. getVersionCode walks such text only to read the version-code attribute of the
 * Infos tag. All members are static and share no state. Each public method logs and swallows its
 * failures instead of throwing, giving an empty string, zero or a partly filled bean.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parsing the public configuration XML info.
 */
public abstract class GlobalCfgXmlReader {
    /**
     * Creating an Xml Parser.
     *
     * @param data Xml Parsing Objects.
     * @return XmlPullParser [create xmlpullparser] is used to parse the XML file.
     * @throws XmlPullParserException -XML File Parsing Exception
     */
    private static XmlPullParser createParser(byte[] data) throws XmlPullParserException {
        // A new factory and parser are made on every call, and the bytes are read with UTF-8, the
        // encoding passed to setInput.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        InputStream inputStream = new ByteArrayInputStream(data);
        xmlPullParser.setInput(inputStream, "UTF-8");
        return xmlPullParser;
    }

    /**
     * Parse the global configuration XML into the given bean.
     *
     * @param data Xml Parsing Objects.
     * @param infos globalConfiguration Information to fill.
     */
    public static void parse(byte[] data, GlobalCfgBean infos) {
        XmlPullParser parser;
        try {
            parser = createParser(data);
            // Only START_TAG events do any work. The loop calls next() after every event, so tags
            // nested inside a recognised tag are still visited, and the text inside tags is never
            // read.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if ("Infos".equals(name)) {
                            parseInfo(parser, infos);
                        } else if ("country".equals(name)) {
                            // Each recognised tag is read only through its attributes; for
                            // example, a document with three country tags adds three area pairs,
                            // one for each tag.
                            parseCountry(parser, infos);
                        } else if ("petalmail-attachment-limit-size".equals(name)) {
                            parseAttachmentConfig(parser, infos);
                        } else if ("petalmail-user-protocols".equals(name)) {
                            parseWebViewWhiteList(parser, infos);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any failure, including a malformed document, stops the walk, and values set before
            // the failing event stay in infos.
            NetworkLogger.logError("GlobalCfgXmlReader", "parser xml failed." + e.getMessage(), true);
        }
    }

    /**
     * Get the COUNTRY value from the configuration file.
     *
     * @param parser XML resolver object.
     * @param infos globalConfiguration Information.
     */
    private static boolean parseCountry(XmlPullParser parser, GlobalCfgBean infos) {
        // An absent attribute stays as an empty string, so every country tag yields a pair, even
        // one with no attributes.
        String id = "";
        String iso2 = "";
        String nameZh = "";
        String nameEn = "";
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            if ("site-id".equals(attributeName)) {
                id = parser.getAttributeValue(i);
            } else if ("iso-2code".equals(attributeName)) {
                iso2 = parser.getAttributeValue(i);
            } else if ("name-zh".equals(attributeName)) {
                nameZh = parser.getAttributeValue(i);
            } else if ("name-en".equals(attributeName)) {
                nameEn = parser.getAttributeValue(i);
            }
        }
        // The pair is built from iso-2code, name-zh, name-en and site-id, in that order, which
        // differs from the order of the attribute checks above.
        AccountInfo2 pair = new AccountInfo2(iso2, nameZh, nameEn, id);
        infos.addAreaPair(pair);
        return false;
    }

    /**
     * Network configuration file CFG content parsing.
     *
     * @param parser XML resolver object.
     * @param infos globalConfiguration Information.
     */
    private static void parseInfo(XmlPullParser parser, GlobalCfgBean infos) {
        // The three checks are independent, so unknown attributes are ignored, and each value is
        // passed on as a raw string.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            if ("version".equals(attributeName)) {
                infos.setVersion(parser.getAttributeValue(i));
            }

            if ("version-code".equals(attributeName)) {
                infos.setVersionCode(parser.getAttributeValue(i));
            }

            if ("update-time".equals(attributeName)) {
                infos.setUpdateTime(parser.getAttributeValue(i));
            }
        }
    }

    /**
     * Network configuration file CFG content parsing.
     *
     * @param parser XML resolver object.
     * @param infos globalConfiguration Information.
     */
    private static void parseAttachmentConfig(XmlPullParser parser, GlobalCfgBean infos) {
        NetworkLogger.logInfo("GlobalCfgXmlReader", "startParserXmlGetAttachmentConfig", true);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = "";
            // A null attribute value is replaced with "" before it is used.
            if (parser.getAttributeValue(i) != null) {
                attributeValue = parser.getAttributeValue(i);
            }
            if ("value".equals(attributeName)) {
                // The value attribute goes to setCacheTime as a long, with 0 passed as the
                // default; unit-only goes to setCountryHint unchanged.
                infos.setCacheTime(FormatUtils.parseLongOrDefault(attributeValue, 0L));
            } else if ("unit-only".equals(attributeName)) {
                infos.setCountryHint(attributeValue);
            }
        }
    }

    /**
     * Network configuration file CFG content parsing.
     *
     * @param parser XML resolver object.
     * @param infos globalConfiguration Information.
     */
    private static void parseWebViewWhiteList(XmlPullParser parser, GlobalCfgBean infos) {
        NetworkLogger.logInfo("GlobalCfgXmlReader", "startParserXmlGetWebViewWhiteList", true);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = "";
            if (parser.getAttributeValue(i) != null) {
                attributeValue = parser.getAttributeValue(i);
            }
            // The urls attribute holds a JSON array string, and each element is passed to
            // addCountryCode in order, so urls='["a","b"]' makes two calls.
            if ("urls".equals(attributeName)) {
                try {
                    JSONArray array = new JSONArray(attributeValue);
                    for (int j = 0; j < array.length(); j++) {
                        infos.addCountryCode(array.getString(j));
                    }
                } catch (JSONException jsonException) {
                    // A malformed array is logged and skipped, and the tag's other attributes are
                    // still read.
                    NetworkLogger.logError("GlobalCfgXmlReader", "startParserXmlGetWebViewWhiteList JSONException", true);
                }
            }
        }
    }

    /**
     * Obtaining Disk Files.
     *
     * @param context context.
     * @return File Content.
     */
    public static String readFromDataFile(Context context) {
        // A null context gives "", the same result as a missing or unreadable file.
        if (context == null) {
            return "";
        }

        String fileContent;
        InputStreamReader inputReader = null;
        FileInputStream attachmentStream = null;
        BufferedReader attachmentReader = null;
        try {
            String filePath = context.getFilesDir().getAbsolutePath() + "/";
            // Opens global_cfg.xml inside the app's files directory; if the file is absent,
            // FileNotFoundException, which is an IOException, leads to "".
            attachmentStream = new FileInputStream(filePath + "global_cfg.xml");
            inputReader = new InputStreamReader(attachmentStream, "UTF-8");
            attachmentReader = new BufferedReader(inputReader);
            StringBuilder builder = new StringBuilder();

            String str;
            // readLine drops line terminators, so lines are joined with nothing between them;
            // "<a>" and "</a>" on two lines become "<a></a>".
            while ((str = attachmentReader.readLine()) != null) {
                builder.append(str);
            }
            fileContent = builder.toString();
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            NetworkLogger.logInfo("GlobalCfgXmlReader", "UnsupportedEncodingException" + unsupportedEncodingException.getClass().getSimpleName(), true);
            return "";
        } catch (IOException ioException) {
            NetworkLogger.logInfo("GlobalCfgXmlReader", "getFromDataFile IOException" + ioException.getClass().getSimpleName(), true);
            return "";
        } finally {
            // Runs on every path, including the returns inside the catch blocks, so the readers
            // and the stream are closed before the method returns.
            closeQuietly(inputReader, attachmentReader, attachmentStream);
        }
        return fileContent;
    }

    /**
     * Reading Files from AssetS.
     *
     * @param context context.
     * @return File Content.
     */
    public static String readFromAssets(Context context) {
        if (context == null) {
            return "";
        }
        String fileContent;
        AssetManager assetManager;
        InputStreamReader inputReader = null;
        BufferedReader attachmentReader = null;
        try {
            assetManager = context.getResources().getAssets();
            // The asset stream has no variable of its own; closing inputReader also closes it,
            // which is why null is passed as the third argument below.
            inputReader = new InputStreamReader(assetManager.open("global_cfg.xml"),
                "UTF-8");
            attachmentReader = new BufferedReader(inputReader);
            StringBuilder builder = new StringBuilder();

            String str;
            while ((str = attachmentReader.readLine()) != null) {
                builder.append(str);
            }
            fileContent = builder.toString();
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            NetworkLogger.logWarn(
                "GlobalCfgXmlReader", "UnsupportedEncodingException" + unsupportedEncodingException.getClass().getSimpleName(), true);
            return "";
        } catch (IOException ioException) {
            NetworkLogger.logWarn("GlobalCfgXmlReader", "IOException" + ioException.getClass().getSimpleName(), true);
            return "";
        } finally {
            closeQuietly(inputReader, attachmentReader, null);
        }
        return fileContent;
    }

    /**
     * Each non-null resource is closed in its own try, so a failure to close one is logged and the
     * rest are still closed; nothing is thrown.
     */
    private static void closeQuietly(InputStreamReader inputReader, BufferedReader attachmentReader, InputStream attachmentStream) {
        if (inputReader != null) {
            try {
                inputReader.close();
            } catch (IOException e) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "IOException1 " + e.getClass().getSimpleName(), true);
            }
        }
        if (attachmentReader != null) {
            try {
                attachmentReader.close();
            } catch (IOException e) {
                NetworkLogger.logInfo("GlobalCfgXmlReader", "IOException2 " + e.getClass().getSimpleName(), true);
            }
        }
        if (attachmentStream != null) {
            try {
                attachmentStream.close();
            } catch (IOException e) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "IOException3 " + e.getClass().getSimpleName(), true);
            }
        }
    }

    /**
     * Obtaining the versionCode in the configuration file.
     *
     * @param configFileStr read the content of the configuration file.
     * @param isFromUi true waits for the closing Infos tag before returning the version code,
     *          false returns it as soon as the Infos tag starts.
     * @return the version code, 0 if not found or invalid.
     */
    public static int getVersionCode(String configFileStr, boolean isFromUi) {
        int currentVersionCode = 0;
        int version = 0;
        // An empty or null string returns 0 without parsing.
        if (TextUtils.isEmpty(configFileStr)) {
            NetworkLogger.logInfo("GlobalCfgXmlReader", "xmlStr is empty", true);
            return version;
        } else {
            try {
                XmlPullParser parser = createParser(configFileStr.getBytes("UTF-8"));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        // When isFromUi is false, the code from the first Infos start tag is
                        // returned at once; when it is true, the code is kept until the matching
                        // end tag.
                        case XmlPullParser.START_TAG:
                            String element = parser.getName();
                            if ("Infos".equals(element)) {
                                version = parseVersionCodeAttr(parser);
                                if (!isFromUi) {
                                    currentVersionCode = version;
                                    return currentVersionCode;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String element2 = parser.getName();
                            // A self-closing <Infos version-code="12"/> still produces both a
                            // start tag and an end tag, so isFromUi true returns 12 for it.
                            if (isFromUi && "Infos".equals(element2)) {
                                currentVersionCode = version;
                                return currentVersionCode;
                            }
                            break;
                        default:
                    }
                    eventType = parser.next();
                }
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "UnsupportedEncodingException " + unsupportedEncodingException.getClass().getSimpleName(), true);
            } catch (IOException ioException) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "IOException " + ioException.getClass().getSimpleName(), true);
            } catch (XmlPullParserException pullParserException) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "XmlPullParserException " + pullParserException.getClass().getSimpleName(), true);
            } catch (Exception exception) {
                NetworkLogger.logWarn("GlobalCfgXmlReader", "Exception " + exception.getClass().getSimpleName(), true);
            }
        }

        // Reached only when the loop did not return. With isFromUi true this returns 0 even if an
        // Infos start tag was seen. With false, version is still 0, because an Infos start tag
        // would already have returned.
        if (!isFromUi) {
            currentVersionCode = version;
        }
        return currentVersionCode;
    }

    private static int parseVersionCodeAttr(XmlPullParser parser) {
        // Returns at the first version-code attribute that parses as an int. A value such as
        // "1.2", an empty value or a null value throws, is logged, and the scan goes on, which
        // ends in 0.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            if ("version-code".equals(attributeName)) {
                try {
                    return Integer.parseInt(parser.getAttributeValue(i));
                } catch (Exception e) {
                    NetworkLogger.logInfo("GlobalCfgXmlReader", "parseIntException = " + e.getClass().getSimpleName(), true);
                }
            }
        }

        NetworkLogger.logInfo("GlobalCfgXmlReader", "not found versioncode or parseIntException", true);
        return 0;
    }
}
