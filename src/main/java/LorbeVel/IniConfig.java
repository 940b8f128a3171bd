package LorbeVel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * 配置信息
 *
 **/
public class IniConfig {

    /**
     * 配置文件Section索引
     */
    private HashMap<String, Integer> sectionIndex;

    /**
     * 配置文件区域集合
     */
    private Vector<IniSection> sections;

    /**
     * 创建INI配置
     */
    public IniConfig() {
        sectionIndex = new HashMap<String, Integer>();
        sections = new Vector<IniSection>();
        // Index 0 is always the unnamed section, keyed by "". Lines before the first header go
        // into it.
        sectionIndex.put("", sections.size());
        sections.add(new IniSection(null));
    }

    /**
     * 获取配置文件区域
     *
     * @return 返回区域集合
     */
    public Vector<String> getSectionNames() {
        Vector<String> sections = new Vector<String>();
        for (int i = 0; i < this.sections.size(); i++) {
            sections.add(this.sections.get(i).getName());
        }
        return sections;
    }

    /**
     * 获取区域信息
     *
     * @param sectionName 区域名称
     * @return 返回区域信息对象
     */
    public Vector<String> getSection(String sectionName) {
        return getValues(sectionName, null);
    }

    /**
     * 获取区域部分值集合
     *
     * @param sectionName  区域
     * @param propertyName 属性名称
     * @return 返回特定区域的属性集合
     */
    public Vector<String> getValues(String sectionName, String propertyName) {
        // A null section name refers to the unnamed section.
        if (sectionName == null) {
            sectionName = "";
        }
        sectionName = sectionName.toLowerCase();
        if (!sectionIndex.containsKey(sectionName))
            return null;
        // A section that is not present gives null, not an empty list.
        return sections.get(this.sectionIndex.get(sectionName)).getValues(propertyName);
    }

    /**
     * 判断是否有区域
     *
     * @param sectionName 区域名称
     * @return 是否有区域
     */
    public boolean hasSection(String sectionName) {
        if (sectionName == null) {
            sectionName = "";
        }
        sectionName = sectionName.toLowerCase();
        return sectionIndex.containsKey(sectionName);
    }

    /**
     * 通过区域和属性获取属性值
     *
     * @param sectionName  区域名称
     * @param propertyName 属性名称
     * @return 返回属性值
     */
    public String getProperty(String sectionName, String propertyName) {
        // Property lookup within a section is handled by IniSection.
        if (sectionName == null) {
            sectionName = "";
        }
        sectionName = sectionName.toLowerCase();
        if (!sectionIndex.containsKey(sectionName))
            return null;
        return sections.get(this.sectionIndex.get(sectionName)).getValue(propertyName);
    }

    /*------------------------------------------*/

    /**
     * 加载文件
     *
     * @param filename 文件名
     */
    public static IniConfig loadFile(String filename) throws ODataException {
        return openFile(null, filename);
    }

    /**
     * 打开配置文件
     *
     * @param session     配置会话
     * @param filename    文件名
     */
    public static IniConfig openFile(ConfigSession session, String filename) throws ODataException {
        // An empty filename fails before any file is opened.
        if (StringUtils.isNullOrEmpty(filename)) {
            throw ErrorFactory2.create(new DataSourceException("Filename must be set."));
        }
        /* 读取文件内容并设置节和值 */
        InputStream inputStream = null;
        // Without a session the name is a local file path. With a session, the session's file
        // service ("file.service") opens it when it has one.
        FileAccess files = session == null ? null : (FileAccess) session.getObject("file.service");
        if (files == null) {
            try {
                inputStream = new BufferedInputStream(new FileInputStream(filename));
            } catch (FileNotFoundException exception) {
                throw ErrorFactory2.wrap(exception, new DataSourceException("Cannot open file: " + StringUtils.errorMessage(exception)));
            }
        } else {
            try {
                inputStream = files.open(filename, "r", false);
            } catch (java.io.IOException exception) {
                throw ErrorFactory2.wrap(exception, new DataSourceException("Cannot open file: " + StringUtils.errorMessage(exception)));
            }
        }
        try {
            return parse(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /**
     * 解析文件数据
     *
     * @param inputStream 输入流
     * @return 返回文件数据对象{@link IniConfig}
     * @throws ODataException 错误
     */
    public static IniConfig parse(InputStream inputStream) throws ODataException {
        if (inputStream == null) {
            throw ErrorFactory2.create(new DataSourceException("InputStream is null."));
        }
        IniConfig parsed = new IniConfig();
        // The whole stream is read and decoded as UTF-8 before any line is examined.
        byte[] data = StringUtils.readAll(inputStream);

        /* 读取配置文件流 */
        String text = StringUtils.decode(data, "utf-8");
        String lines[] = StringUtils.split(text, false, "\n");
        IniSection lastSection = parsed.sections.get(0);
        for (int index = 0; index < lines.length; index++) {
            String line = StringUtils.trim(lines[index]);
            // A line counts as a header only when, after trimming, it both starts with "[" and
            // ends with "]". The name keeps its original case, but the index key is lowercased.
            if (line.startsWith("[") && line.endsWith("]")) {
                String sectionName = line.substring(1, line.length() - 1);
                lastSection = new IniSection(sectionName);
                //写入配置文件区域块
                parsed.sectionIndex.put(sectionName.toLowerCase(), parsed.sections.size());
                //添加到分区集合中
                parsed.sections.add(lastSection);
            } else {
                //写入配置文件属性
                lastSection.addLine(line);
            }
        }
        return parsed;
    }

    /*----------------------------- utility methods -----------------------------*/

    /**
     * 去除两端引号并取消转义
     *
     * @param value 要处理的值
     */
    public static String unescape(String value) {
        // A null value gives an empty string.
        StringBuffer buffer = new StringBuffer();
        if (value == null) {
            return buffer.toString();
        }
        /* 删除引号字符 */
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
            value = value.substring(1, value.length() - 1);
        }
        /* 取消转义生成的字符串*/
        for (int i = 0; i < value.length(); i++) {
            char currentChar = value.charAt(i);
            // A trailing lone backslash is kept as it is.
            if (currentChar == '\\' && i < value.length() - 1) {
                char nextChar = value.charAt(i + 1);
                switch (nextChar) {
                    case '\\':
                        buffer.append('\\');
                        i++;
                        break;
                    case 'b':
                        buffer.append('\b');
                        i++;
                        break;
                    case 'n':
                        buffer.append('\n');
                        i++;
                        break;
                    case 'r':
                        buffer.append('\r');
                        i++;
                        break;
                    case 't':
                        buffer.append('\t');
                        i++;
                        break;
                    case 'f':
                        buffer.append('\f');
                        i++;
                        break;
                    case '=':
                        buffer.append('=');
                        i++;
                        break;
                    case ':':
                        buffer.append(':');
                        i++;
                        break;
                    case '#':
                        buffer.append('#');
                        i++;
                        break;
                    case ';':
                        buffer.append(';');
                        i++;
                        break;
                    case '\"':
                        buffer.append('\"');
                        i++;
                        break;
                    case '\'':
                        buffer.append('\'');
                        i++;
                        break;
                    case '0':
                        buffer.append('\0');
                        i++;
                        break;
                    case 'x':
                        // \x needs exactly four hex digits. For example "\x00e9" gives
                        // (0<<12)+(0<<8)+(14<<4)+9 = 0xE9.
                        if (i < value.length() - 5) {
                            char digit1 = value.charAt(i + 2);
                            char digit2 = value.charAt(i + 3);
                            char digit3 = value.charAt(i + 4);
                            char digit4 = value.charAt(i + 5);
                            int n1 = StringUtils.hexValue(digit1);
                            int n2 = StringUtils.hexValue(digit2);
                            int n3 = StringUtils.hexValue(digit3);
                            int n4 = StringUtils.hexValue(digit4);
                            if ((n1 != -1) && (n2 != -1) && (n3 != -1) && (n4 != -1)) {
                                buffer.append((char) ((n1 << 12) +
                                        (n2 << 8) +
                                        (n3 << 4) +
                                        (n4)));
                                // This skips the 'x' and the four digits. The loop's own increment
                                // then skips the backslash.
                                i += 5;
                                break;
                            }
                        }
                    /* fall through */
                    default:
                        // An unknown escape keeps the backslash, and the next character is copied
                        // on the following pass.
                        buffer.append(currentChar);
                        break;
                }
            } else {
                buffer.append(currentChar);
            }
        }
        return buffer.toString();
    }
}
