package LorbeVel;

// 一个对象的基接口，它只提供一个名称和描述
public interface Labeled2 {
    // 返回该对象的名称
    String getName();

    // 返回该对象的描述
    String getDescription();

}
