package LorbeVel;
class ResultBuilder {
}
