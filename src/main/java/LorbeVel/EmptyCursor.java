package LorbeVel;
class EmptyCursor {
}
