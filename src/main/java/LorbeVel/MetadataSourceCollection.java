package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/** 源元数据集合，保存全部 MetadataSource 以及当前项。 */
public class MetadataSourceCollection {
	
    /** items */
    private List<MetadataSource> items;
    
    /** currentSource */
    public MetadataSource current;

    /**
     * 构造函数。
     */
    public MetadataSourceCollection(){
        this.items   = new ArrayList<MetadataSource>();
        // Nothing sets current here. append() leaves it unchanged as well.
        this.current = null;
    }

    /**
     * 返回此集合中的MetadataSource数量。
     * @return MetadataSource的数量
     */
    public int size(){
        return this.items.size();
    }

    /**
     * 返回此集合中的MetadataSource。
     *@param index  返回的MetadataSource的索引。
     *@return MetadataSource。
     */
    public MetadataSource get(int index) { return items.get(index); }

    /**创建新的MetadataSource并加入此集合。
     *@return 新的MetadataSource。 */
    public MetadataSource append() {
      MetadataSource source = new MetadataSource() { String schema; public void setSchema(String schema) { this.schema = schema; } };
      this.items.add(source);
      return source;
    }
}
