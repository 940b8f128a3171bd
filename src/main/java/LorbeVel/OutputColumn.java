package LorbeVel;

/**
 * A column of written output; it holds nothing of its own.
 */
public class OutputColumn {
}
