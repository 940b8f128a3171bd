package LorbeVel;

class BlockState {
    public int mode = 0;
    public int index = 0;
    public int width = 1;

    public BlockState(int viewType) {
        mode = viewType;
        // View type 1 gets width 3; every other type keeps width 1.
        if (viewType == 1) {
          width = 3;
        }
    }

}
