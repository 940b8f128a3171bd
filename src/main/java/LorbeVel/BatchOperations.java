package LorbeVel;
interface BatchOperations {
}
