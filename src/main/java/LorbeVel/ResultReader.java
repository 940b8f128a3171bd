package LorbeVel;
class ResultReader {
}
