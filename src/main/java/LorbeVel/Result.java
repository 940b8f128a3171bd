package LorbeVel;
class Result {
}
