package LorbeVel;

import java.util.ArrayList;

/**
 * Stores a head and tail Segment and an ordered handler list; nothing here reads them back.
 */
class HandlerChain {
    
    private Segment head = null, tail = null;
    private ArrayList<Listener2> handlers = new ArrayList<Listener2>();
    
    public HandlerChain() {
        
    }
    
    public void setHead(Segment head) {
        this.head = head;
    }
    
    public void setTail(Segment tail) {
        this.tail = tail;
    }
    
    /**
     * Handlers keep insertion order and duplicates are allowed.
     */
    public void addHandler(Listener2 handler) {
        this.handlers.add(handler);
    }
    
}
