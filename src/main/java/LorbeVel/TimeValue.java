package LorbeVel;
class TimeValue {
}
