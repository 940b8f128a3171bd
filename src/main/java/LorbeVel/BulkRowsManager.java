package LorbeVel;
class BulkRowsManager {
}
