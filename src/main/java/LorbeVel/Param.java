package LorbeVel;
class Param {
}
