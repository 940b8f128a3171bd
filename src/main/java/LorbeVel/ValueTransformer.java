package LorbeVel;
interface ValueTransformer {
}
