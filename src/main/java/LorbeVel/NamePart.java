package LorbeVel;

// 带模式前缀和路径前缀的名称
class NamePart {
    public String name;	// 此片段的名称
    public String schema;	// 该片段的模式前缀
    public String prefix;	// 该片段中的路径前缀
    public String qualifiedName;	// 此片段的限定名称

    public NamePart() {
        name = "";
        schema = "";
        prefix = "";
        qualifiedName = "";
    }
    public NamePart(String name) {
        this.name = name;
        this.schema = "";
        this.prefix = "";
        this.qualifiedName = name;
    }
    // 使用给定的模式、名称、路径前缀和限定名称创建
    public NamePart(String schema, String name, String prefix, String qualifiedName) {
        this.name = name;
        this.schema = schema;
        this.prefix = prefix;
        this.qualifiedName = qualifiedName;
    }

    // 将一个部件复制到另一个部件
    public NamePart(NamePart copy) {
        name = copy.name;
        schema = copy.schema;
        prefix = copy.prefix;
        qualifiedName = copy.qualifiedName;
    }

    // 创建此部件和路径的完整路径
    public String getPath() {
        String selfName = name;
        // 如果前缀非空且不以"/"结尾，则在名称前加"/"
        if (prefix.length() > 0 && !prefix.endsWith("/"))
            selfName = "/" + selfName;
        return prefix + selfName;
    }
    /**
     * qualifiedName is schema:name, or just name when the schema is empty. value must not be null.
     */
    public void setSchema(String value) {
        schema = value;
        // 如果存在模式前缀，设置其带修饰符的名称
        if (schema.length() > 0) {
            qualifiedName = schema + ":" + name;
        } else {// 否则限定名称就是名称本身
            qualifiedName = name;
        }
    }
    /**
     * The name is set through setSchema so qualifiedName stays in step.
     */
    public void setName(String value) {
        // 保存名称并重新计算限定名称
        name = value;
        setSchema(schema);
    }
    // 指示该名称是否匹配限定名称、名称或该部件的路径
    public boolean matches(String part, boolean caseSensitive) {
        if (caseSensitive) {
            // 区分大小写，检查完整限定名称
            return qualifiedName.equals(part) || name.equals(part) || part.equals(getPath());
        }
        // 不区分大小写，检查完整限定名称
        return qualifiedName.equalsIgnoreCase(part)
                || name.equalsIgnoreCase(part)
                || part.equalsIgnoreCase(getPath());
    }
}
