package LorbeVel;

import java.util.Timer;

class RemotingTimer extends Timer {

    public RemotingTimer () {
        super ("RemotingdTimer");
    }

    /**
     * cancel() discards scheduled tasks; the timer cannot schedule new ones afterwards.
     */
    public void stop () {
        cancel ();
    }

}
