package LorbeVel;
class RecordFactory {
}
