package LorbeVel;

/**
 * Holds the starting step and the next step with their flags.
 */
public final class ExecutionState2 {
    private Expression2 initialStep;
    private boolean initialFlag;
    
    private Expression2 nextStep;
    private boolean nextFlag;
    private boolean completed;
    
    public ExecutionState2(Expression2 step, boolean flag) {
        initialStep = step;
        initialFlag = flag;
    }
    
    /**
     * Next step, flag and completion are always set together.
     */
    public void setNext(Expression2 step, boolean flag, boolean done) {
        nextStep = step;
        nextFlag = flag;
        completed = done;
    }
    
    public boolean isInitialFlag() {
        return initialFlag;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Expression2 getNextStep() {
        return nextStep;
    }

    public Expression2 getInitialStep() {
        return initialStep;
    }

    public boolean isNextFlag() {
        return nextFlag;
    }
}
