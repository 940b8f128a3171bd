package LorbeVel;

import java.sql.NClob;

/**
 * An NClob over a char array; all behavior comes from ClobFromChars.
 */
class CharArrayNClob extends ClobFromChars implements NClob {

	public CharArrayNClob(char[] buffer) {
		super(buffer);
	}

}
