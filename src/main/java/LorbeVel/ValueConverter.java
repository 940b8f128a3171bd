package LorbeVel;
interface ValueConverter {
}
