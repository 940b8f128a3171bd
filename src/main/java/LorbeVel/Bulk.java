package LorbeVel;
class Bulk {
}
