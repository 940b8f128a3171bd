package LorbeVel;
interface CacheResultSet {
}
