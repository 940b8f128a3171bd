package LorbeVel;
interface Row {
}
