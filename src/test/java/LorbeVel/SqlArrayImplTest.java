package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlArrayImplTest {

	@Test
	void slicesAreOneBasedClampedAndTypedByTheBaseType() throws SQLException {
		SqlArrayImpl ints = new SqlArrayImpl(Types.INTEGER, "INTEGER", new ArrayList<>(List.of(1, 2, 3)));
		assertArrayEquals(new Integer[] { 1, 2, 3 }, (Integer[]) ints.getArray());
		assertArrayEquals(new Integer[] { 2, 3 }, (Integer[]) ints.getArray(2, 10));
		assertThrows(SQLException.class, () -> ints.getArray(0, 1));

		SqlArrayImpl names = new SqlArrayImpl(Types.VARCHAR, "VARCHAR", new ArrayList<>(List.of("a", "b", "c")));
		assertArrayEquals(new String[] { "b" }, (String[]) names.getArray(2, 1));
	}
}
