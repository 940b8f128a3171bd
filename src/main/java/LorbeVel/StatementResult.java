package LorbeVel;
class StatementResult {
}
