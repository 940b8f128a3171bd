package LorbeVel;

/**
 * The position reached in the input being parsed: the line (counted from 1) and the column
 * within that line (counted from 0, the number of characters read on it).
 */
class InputSource {
	int line = 1;
	int column = 0;
}
