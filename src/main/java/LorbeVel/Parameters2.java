package LorbeVel;
interface Parameters2 {
}
