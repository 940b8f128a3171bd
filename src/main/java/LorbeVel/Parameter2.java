package LorbeVel;
class Parameter2 {
}
