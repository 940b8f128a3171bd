package LorbeVel;

import java.util.Map;

/**
 * Adapts stream callbacks to two methods looked up by name on an arbitrary visitor object, so the
 * visitor needs no shared interface.
 */
public class RecordVisitor extends MethodInvoker implements StreamHandler {
    public RecordVisitor(Object visitor) throws Exception {
        super(visitor, 2);
        // Slot numbers are fixed: slot 0 receives text and slot 1 receives elements; onText and
        // onElement invoke by these same indexes.
        register(0, "exceptionInfo", String.class);
        register(1, "nextRecordFromTop", String.class, int.class, String.class, String.class, Map.class);
    }

    /**
     * Wraps every lookup failure in an Exception naming the method, so a visitor missing a method
     * fails at construction rather than on the first callback.
     */
    private void register(int index, String methodName, Class<?>... parameterTypes) throws Exception {
        try {
            registerMethod(index, methodName, parameterTypes);
        } catch (NoSuchMethodException ex) {
            throw new Exception("Visitor method '" + methodName + "' not defined.", ex);
        } catch (SecurityException ex) {
            throw new Exception("Visitor method '" + methodName + "' not accessible.", ex);
        } catch (Exception ex) {
            throw new Exception("Error registering visitor method '" + methodName + "'.", ex);
        }
    }

    @Override
    public void onText(String value) throws Exception {
        invokeMethod(0, new Object[]{ value });
    }

    @Override
    public void onElement(String name, int level, String value, String nextElement, Map<String, String> attributes) throws Exception {
        invokeMethod(1, name, level, value, nextElement, attributes);
    }
}
