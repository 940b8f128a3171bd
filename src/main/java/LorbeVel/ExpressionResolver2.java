package LorbeVel;

import java.util.List;

public interface ExpressionResolver2 {
    /**
     * Names this resolver handles.
     */
    List<String> getNames();
    String resolve(String sql) throws Exception;
}
