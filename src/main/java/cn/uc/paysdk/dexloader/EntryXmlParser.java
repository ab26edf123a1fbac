/*
 * Reads an encoded entry.xml, decodes it and uses an XML pull parser to collect the project tag's
 * version and minimum space, jarApi tags that map a command to a core name, and entry tags that
 * map a core name to an entry class and jar file. parse must run before the getters; it rebuilds
 * both maps on each call. The version and minimum space are not reset, so a previous parse's
 * values remain when a new file has no project tag. Decoding tries NativeApi.decode first and
 * falls back to SecurityUtil on unexpected errors.
 */
package cn.uc.paysdk.dexloader;

import android.text.TextUtils;

import cn.uc.paysdk.common.security.Base64DecoderException;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.face.Commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析Jar配置文件
 */
public class EntryXmlParser {
    /**
     * Log TAG
     */
    private static final String LOG_TAG = "JarEntryParser";

    private static final String PROJECT_TAG = "project";
    private static final String VERSION_ATTR = "ve";//版本号
    private static final String MIN_SPACE_ATTR = "minspace";//最小的释放空间。

    private static final String JAR_API_TAG = "jarApi";
    private static final String NAME_ATTR = "name";
    private static final String JAR_API_ENTRY_ATTR = "entry";

    private static final String ENTRY_TAG = "entry";
    private static final String ENTRY_NAME_ATTR = "name";
    private static final String ENTRY_CLASS_ATTR = "entryclass";
    private static final String ENTRY_JAR_ATTR = "entryjar";

    private String xmlVersion;
    private HashMap<Commands, String> commandEntries;
    private LinkedHashMap<String, JarEntry> entries;

    /**
     * Default of 2 MB, kept when the project tag has no minspace attribute.
     */
    private int minSpaceMb = 2;

    /**
     * 读取并解码配置文件, NativeApi解码出现其他错误时改用SecurityUtil解密
     *
     * @param xmlPath
     * @throws IOException
     */
    private String readDecodedFile(String xmlPath) throws IOException {
        String xml = null;

        try {
            // The whole file is read into memory and decoded; the bytes become text with the
            // platform default charset.
            byte[] bytes = NativeApi.decode(StreamUtil.toByteArray(new FileInputStream(new File(xmlPath))));
            xml = new String(bytes);
        } catch (FileNotFoundException e) {
            throw new IOException("找不到XML文件或文件不可读");
        } catch (IOException e) {
            throw new IOException("entry.xml读取错误");
        } catch (NullPointerException e) {
            throw new IOException("NativeApi.decode失败，请检查");
        } catch(Throwable e) {
            try {
                xml = SecurityUtil.decryptM9ByClientKey(StreamUtil.toByteArray(new FileInputStream(new File(xmlPath))));
            } catch (Base64DecoderException e1) {
                e1.printStackTrace();
            } catch(Throwable e1) {
                e1.printStackTrace();
            }
        }

        return xml;
    }

    public int getMinSpace(){
        return minSpaceMb;
    }
    /**
     * @param xmlPath
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void parse(String xmlPath) throws IOException, XmlPullParserException {
        // An empty or null path leaves the maps untouched, so on a fresh parser the getters return
        // null.
        if (!TextUtils.isEmpty(xmlPath)) {
            commandEntries = new HashMap<Commands, String>();
            entries = new LinkedHashMap<String, JarEntry>();
            // A null decoding result ends parsing without an exception, leaving both maps empty.
            String decodedContent = readDecodedFile(xmlPath);
            if (decodedContent != null) {
                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // Validation is off, so the parser does not check the file against any
                    // declared schema or DTD.
                    factory.setValidating(false);

                    // 创建一个Pull解析器
                    XmlPullParser parser = factory.newPullParser();
                    // 为Pull解析器设置要解析的XML数据
                    parser.setInput(new StringReader(decodedContent));
                    int event = -1;

                    // 开始循环
                    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        // 判断当前解析位置是否为一个开始状态
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if (PROJECT_TAG.equals(tag)) {
                                String xmlVersion = parser
                                        .getAttributeValue(null, VERSION_ATTR);
                                String minSpace = parser.getAttributeValue(null, MIN_SPACE_ATTR);

                                // minspace must be a decimal integer; a non-numeric value throws
                                // NumberFormatException, which the catch clauses below do not
                                // convert.
                                if(minSpace != null){
                                    minSpaceMb = Integer.parseInt(minSpace);
                                }

                                this.xmlVersion = xmlVersion;
                            } else if (JAR_API_TAG.equals(tag)) {
                                String commandStr = parser.getAttributeValue(null, NAME_ATTR);
                                String coreName = parser.getAttributeValue(null, JAR_API_ENTRY_ATTR);
                                // Unknown command names are ignored. A repeated command keeps the
                                // last core name.
                                if (Commands.getCommand(commandStr) != null) {
                                    commandEntries.put(Commands.getCommand(commandStr), coreName);
                                }
                            } else if (ENTRY_TAG.equals(tag)) {
                                JarEntry entry = new JarEntry();
                                String coreName = parser.getAttributeValue(null, ENTRY_NAME_ATTR);
                                String entryClassName = parser.getAttributeValue(null, ENTRY_CLASS_ATTR);
                                String entryJar = parser.getAttributeValue(null, ENTRY_JAR_ATTR);

                                entry.entryClassName = entryClassName;
                                entry.jarName = entryJar;

                                // A repeated entry name replaces the earlier entry but keeps its
                                // original position in the LinkedHashMap, and that position sets
                                // the class loader order in DexLoader.
                                entries.put(coreName, entry);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Both exceptions are replaced with new ones that carry only a fixed message
                    // and not the original cause.
                    throw new IOException("读取Jar配置文件出错");
                } catch (XmlPullParserException e) {
                    throw new XmlPullParserException("解析Jar配置文件出错");
                }

            }
        }
    }

    /**
     * Both getters return the maps the parser itself holds, and they stay null until parse has run
     * with a non-empty path.
     */
    public HashMap<Commands, String> getCommandEntries() {
        return commandEntries;
    }

    public LinkedHashMap<String, JarEntry> getEntries() {
        return entries;
    }

    public String getVersion(){
        return this.xmlVersion;
    }
    /**
     * entry节点内容对象
     */
    public static class JarEntry {
        /** 入口类的全名 */
        public String entryClassName;
        /** Jar包名 */
        public String jarName;
    }
}
