package LorbeVel;
class ComparableRecord {
}
