package LorbeVel;

import java.util.Hashtable;

/**
 * 值映射器
 **/
public class OptionSet {

    /**
     * 选项映射集
     */
    private Hashtable<NodeType, Object> values;

    /**
     * 创建值映射
     */
    public OptionSet() {
        values = new Hashtable<NodeType, Object>();
    }

    /**
     * 通过key、value, 添加内容到选项中
     *
     * @param type 键
     * @param value 值
     * @return 返回 this 对象
     */
    public OptionSet put(NodeType type, Object value) {
        // Because this uses putIfAbsent, calling put("x", a) and then put("x", b) leaves a. A
        // second put never overrides the first.
        putIfAbsent(type, value);
        return this;
    }

    /**
     * 通过key获取值
     *
     * @param type 键
     * @return 返回布尔值
     */
    public boolean getBoolean(NodeType type) {
        return getBoolean(type, false);
    }

    /**
     * 通过key获取值
     *
     * @param type 键
     * @param defaultValue 默认值
     * @return 返回布尔值
     */
    public boolean getBoolean(NodeType type, boolean defaultValue) {
        // A missing key or a non-Boolean value both give the default.
        Object obj = get(type);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            return defaultValue;
        }
    }

    /**
     * 构建值映射
     * @return 值映射
     */
    public ValueNormalizer build() {
        return new ValueNormalizer(this);
    }

    /**
     * 设置键和值
     *
     * @param type 键
     * @param value 值
     */
    private void putIfAbsent(NodeType type, Object value) {
        if (!values.containsKey(type)) {
            values.put(type, value);
        }
    }

    /**
     * 通过key获取一个值
     *
     * @param type 键
     * @return 返回一个对象
     */
    private Object get(NodeType type) {
        return values.get(type);
    }
}
