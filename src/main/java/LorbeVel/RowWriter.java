package LorbeVel;
interface RowWriter {
}
