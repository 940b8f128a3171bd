package LorbeVel;
class Parameter {
}
