package LorbeVel;

import java.util.ArrayList;

/**
 * Either callback may throw ODataException back to the caller that dispatched it.
 */
public interface CommandListener {

	void onCommand(ConfigSession dialect) throws ODataException;
	
	void onMessages(ArrayList<Parameters> messages) throws ODataException;
}
