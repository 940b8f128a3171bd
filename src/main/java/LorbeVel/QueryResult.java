package LorbeVel;
interface QueryResult {
}
