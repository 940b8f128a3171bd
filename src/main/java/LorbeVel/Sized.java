package LorbeVel;

// 集合对象的可选接口
public interface Sized {
    // 获取此对象的大小（项的数量）
    int size();
}
