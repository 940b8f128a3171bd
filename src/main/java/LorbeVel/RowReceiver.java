package LorbeVel;

/**
 * Takes the rows a batch source reads, one array of column values a row; prepared with the name
 * (the statement text) it receives them for.
 */
interface RowReceiver {

	void receive(Object[] row);

	void prepare(String name) throws Exception;
}
