package LorbeVel;
class ResultHandle {
}
