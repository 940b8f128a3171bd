package LorbeVel;
class BulkTable {
}
