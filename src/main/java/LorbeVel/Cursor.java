package LorbeVel;
interface Cursor {
}
